package com.tridium.cloudLink.model;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "state",
    type = "BModelIngestState",
    defaultValue = "BModelIngestState.none",
    flags = Flags.READONLY
  ),
  @NiagaraProperty(
    name = "statusMessage",
    type = "String",
    defaultValue = "",
    flags = Flags.READONLY
  ),
  @NiagaraProperty(
    name = "updateTime",
    type = "BAbsTime",
    defaultValue = "BAbsTime.DEFAULT",
    flags = Flags.READONLY
  )
})
public class BModelIngestionStatus
  extends BStruct
{

  // ----
  //  History Status
  // ----

  /**
   * High level status of the model ingestion.
   */
  @Generated
  public BModelIngestState getState()
  { return (BModelIngestState) get( state ); }

  @Generated
  public void setState( BModelIngestState val )
  { set( state, val, null ); }

  /**
   * state message. Longer form of data.
   */
  @Generated
  public String getStatusMessage()
  { return getString( statusMessage ); }

  @Generated
  public void setStatusMessage( String val )
  { setString( statusMessage, val, null ); }

  /**
   * When was this status change event.
   */
  @Generated
  public BAbsTime getUpdateTime()
  { return (BAbsTime) get( updateTime ); }

  @Generated
  public void setUpdateTime( BAbsTime val )
  { set( updateTime, val, null ); }

/*
* Manage Status
*/

  public void ok()
  {
    // all systems normal
    setState( BModelIngestState.success );
    setUpdateTime( BAbsTime.now() );
    setStatusMessage( lex.getText( "modelStatus.ok" ) );
  }

  public void skipped()
  {
    // optional execution not done
    setState( BModelIngestState.none );
    setUpdateTime( BAbsTime.now() );
    setStatusMessage( lex.getText( "modelStatus.skipped" ) );
  }

  public void notSent()
  {
    // state not set, model not sent yet
    setState( BModelIngestState.none );
    setUpdateTime( BAbsTime.now() );
    setStatusMessage( lex.getText( "modelStatus.notSent" ) );
  }

  public void fail()
  {
    // hard failure.
    setState( BModelIngestState.failure );
    setUpdateTime( BAbsTime.now() );
    setStatusMessage( lex.getText( "modelStatus.fail" ) );
  }

  public void checkFail()
  {
    // not a failure. just never ran check. Status is that you do not know.
    setState( BModelIngestState.none );
    setUpdateTime( BAbsTime.now() );
    setStatusMessage( lex.getText( "modelStatus.checkFailed" ) );
  }

  public void modelSent()
  {
    // done uploading. model sent.
    setState( BModelIngestState.sent );
    setUpdateTime( BAbsTime.now() );
    setStatusMessage( lex.getText( "modelStatus.sent" ) );
  }

  public void pending( BAbsTime modelSendTime )
  {
    // now we are waiting...
    setState( BModelIngestState.pending );
    setUpdateTime( BAbsTime.now() );
    BRelTime delay = BRelTime.make( BAbsTime.now().getMillis() - modelSendTime.getMillis() );
    setStatusMessage( lex.getText( "modelStatus.ingesting", new Object[]{ delay } ) );
  }

  public void notSupported()
  {
    setState( BModelIngestState.none );
    setUpdateTime( BAbsTime.now() );
    setStatusMessage( lex.getText( "modelStatus.notSupported" ) );
  }

  public void partialSuccess()
  {
    setState( BModelIngestState.partial_success );
    setUpdateTime( BAbsTime.now() );
    setStatusMessage( lex.getText( "modelStatus.partialSuccess" ) );
  }


//region Definitions
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region State Property

  /**
   * Slot for the {@code state} property.
   * @see #getState
   * @see #setState
   */
  @Generated
  public static final Property state = newProperty( Flags.READONLY, BModelIngestState.none, null );

  //endregion State Property

  //region StatusMessage Property

  /**
   * Slot for the {@code statusMessage} property.
   * @see #getStatusMessage
   * @see #setStatusMessage
   */
  @Generated
  public static final Property statusMessage = newProperty( Flags.READONLY, "", null );

  //endregion StatusMessage Property

  //region UpdateTime Property

  /**
   * Slot for the {@code updateTime} property.
   * @see #getUpdateTime
   * @see #setUpdateTime
   */
  @Generated
  public static final Property updateTime = newProperty( Flags.READONLY, BAbsTime.DEFAULT, null );

  //endregion UpdateTime Property

  //region Type

  @Override
  @Generated
  public Type getType() { return TYPE; }

  @Generated
  public static final Type TYPE = Sys.loadType( BModelIngestionStatus.class );

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
//endregion Definitions

private static final Lexicon lex = Lexicon.make( BModelIngestionStatus.class );
}
