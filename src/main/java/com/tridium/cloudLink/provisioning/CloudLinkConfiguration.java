/*
 * Collects provisioning entries in four separate lists: authenticators, transports, channels and
 * other components. Each list keeps insertion order and allows duplicates. Callers fill the lists
 * through the add methods and read them back as unmodifiable views, so entries can only be added
 * through this class.
 */
package com.tridium.cloudLink.provisioning;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 Represents a collection of transports, channels, authenticators and anything else that is to be
 applied to a Cloud Connection Service.
 */
public class CloudLinkConfiguration
{
  public void addAuthenticator(ComponentConfiguration component)
  {
    authenticators.add(component);
  }

  public void addTransport(ComponentConfiguration component)
  {
    transports.add(component);
  }

  public void addChannel(ComponentConfiguration component)
  {
    channels.add(component);
  }

  public void addComponent(ComponentConfiguration component)
  {
    components.add(component);
  }

  public Collection<ComponentConfiguration> getAuthenticators()
  {
    // The view is live rather than a copy, so entries added later still show up in it.
    return Collections.unmodifiableList(authenticators);
  }

  public Collection<ComponentConfiguration> getTransports()
  {
    return Collections.unmodifiableList(transports);
  }

  public Collection<ComponentConfiguration> getChannels()
  {
    return Collections.unmodifiableList(channels);
  }

  public Collection<ComponentConfiguration> getComponents()
  {
    return Collections.unmodifiableList(components);
  }

  /**
   * The lists are final and never replaced, so views handed out earlier stay tied to them.
   */
  private final List<ComponentConfiguration> authenticators = new ArrayList<>();
  private final List<ComponentConfiguration> transports = new ArrayList<>();
  private final List<ComponentConfiguration> channels = new ArrayList<>();
  private final List<ComponentConfiguration> components = new ArrayList<>();
}
