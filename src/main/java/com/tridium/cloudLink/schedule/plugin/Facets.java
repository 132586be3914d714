package com.tridium.cloudLink.schedule.plugin;

import biweekly.ICalVersion;
import biweekly.ValidationWarning;
import biweekly.component.ICalComponent;
import biweekly.property.TextProperty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BFacets;

/**
 * iCalandar property Facets. Contains a BFacets object
 */
public class Facets extends TextProperty
{

  // Because these propoerties may not be accessed in an ordered fashion,
  // bajaFacets may be uninitialized at return.
  protected BFacets bajaFacets = BFacets.NULL;

  /**
   * Only stores the text; bajaFacets stays BFacets.NULL until validate or getBajaFacets decodes
   * it.
   */
  public Facets(String facets)
  {
    super(facets);
  }

  public Facets(Facets prop)
  {
    super(prop);
    // Carries over the already decoded facets so the copy does not need to decode again.
    bajaFacets = BFacets.make(prop.bajaFacets);
  }

  public BFacets getBajaFacets()
  {
    // Decodes lazily. Null or empty text, or facets already decoded, return bajaFacets unchanged.
    // Warnings are discarded, so a bad string returns BFacets.NULL.
    if (this.value != null)
    {
      if (!value.isEmpty())
      {
        if (bajaFacets == BFacets.NULL)
        {
          // Since BajaFacets were not populated by the scribe, that means this is not in-memory,
          // so we can use the same validation method.
          this.validate(null, ICalVersion.V2_0, new ArrayList<>());
        }
      }
    }
    return bajaFacets;
  }

  @Override
  public Facets copy()
  {
    return new Facets(this);
  }

  @Override
  protected void validate(List<ICalComponent> components, ICalVersion version, List<ValidationWarning> warnings)
  {
    try
    {
      // A decode failure leaves the previous bajaFacets in place and only adds a warning.
      bajaFacets = (BFacets)BFacets.DEFAULT.decodeFromString(value);
    }
    catch (IOException ioe)
    {
      warnings.add(new ValidationWarning(String.format("Invalid facets '%s': %s", value, ioe.getMessage())));
    }
  }


  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (!super.equals(obj))
    {
      return false;
    }

    Facets other = (Facets)obj;
    if (bajaFacets == null)
    {
      return other.bajaFacets == null;
    }
    return bajaFacets.equals(other.bajaFacets);
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = super.hashCode();
    // Includes the decoded facets so the hash agrees with equals.
    result = (prime * result) + ((bajaFacets == null) ? 0 : bajaFacets.hashCode());
    return result;
  }

}
