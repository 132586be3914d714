// Stand-in for the Niagara framework's com.tridium.history.log.BLogHistoryService: holds only what cloudLink calls.
package com.tridium.history.log;

import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/** The service that keeps the station's log records in the log history. */
public class BLogHistoryService extends BAbstractService
{
  public static final Property historyConfig = newProperty(0,
    new BHistoryConfig(BHistoryId.make("station", "LogHistory"), BTypeSpec.make("history", "LogRecord")), null);

  public static final Type TYPE = Sys.loadType(BLogHistoryService.class);
  @Override public Type getType() { return TYPE; }

  public BHistoryConfig getHistoryConfig() { return (BHistoryConfig) get(historyConfig); }
}
