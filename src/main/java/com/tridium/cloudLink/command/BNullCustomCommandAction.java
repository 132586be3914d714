package com.tridium.cloudLink.command;

import java.util.Collections;
import java.util.Map;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BNullCustomCommandAction extends BCustomCommandAction {
   // A customCommandHandler that does nothing but successfully and immediately returns an empty map for command-response.
  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BNullCustomCommandAction.class);

  public BNullCustomCommandAction() {}

  @Override
  public Map<String, Object> execute(String messageId, Map<String, Object> parameters, Context cx) throws Exception {
    return Collections.emptyMap();
  }
}
