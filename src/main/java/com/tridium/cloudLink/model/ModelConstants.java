/*
 * Holds the history tag name and the tag Id built once from that same string.
 */
package com.tridium.cloudLink.model;

import javax.baja.tag.Id;

public final class ModelConstants
{
  private ModelConstants() { }

  public static final String HISTORY_ID_TAG = "n:history";

  public static final Id HISTORY_ID = Id.newId( HISTORY_ID_TAG );
}
