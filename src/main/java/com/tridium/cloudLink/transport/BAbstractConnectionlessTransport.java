package com.tridium.cloudLink.transport;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public abstract class BAbstractConnectionlessTransport
  extends BAbstractTransport
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
@Override
@Generated
public Type getType() { return TYPE; }
@Generated
public static final Type TYPE = Sys.loadType(BAbstractConnectionlessTransport.class);
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
}
