package com.tridium.cloudLink.audit;

import com.tridium.cloudLink.command.CommandRequest;
import com.tridium.history.audit.BAbstractAuditRecord;
import com.tridium.json.JSONException;
import com.tridium.json.JSONObject;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.history.ITruncatable;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.ByteBuffer;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "stationUserName",
    type = "String",
    defaultValue = ""
  ),
  @NiagaraProperty(
    name = "cloudIdentity",
    type = "String",
    defaultValue = ""
  ),
  @NiagaraProperty(
    name = "operationId",
    type = "String",
    defaultValue = ""
  ),
  @NiagaraProperty(
    name = "operationParameters",
    type = "String",
    defaultValue = ""
  )
})
public class BCloudAuditRecord
  extends BAbstractAuditRecord
  implements ITruncatable
{
  public BCloudAuditRecord()
  {
  }

  public BCloudAuditRecord(BAbsTime timestamp,
                           String operation,
                           String stationUserName,
                           String cloudIdentity,
                           String operationId,
                           String operationParameters)
  {
    super(timestamp);

    setOperation(operation);
    setStationUserName(stationUserName);
    setCloudIdentity(cloudIdentity);
    setOperationId(operationId);
    setOperationParameters(operationParameters);
  }

  @Override
  public boolean isFixedSize()
  {
    return false;
  }

  @Override
  protected void doRead(DataInput dataInput)
    throws IOException
  {
    setOperation(dataInput.readUTF());
    setStationUserName(dataInput.readUTF());
    setCloudIdentity(dataInput.readUTF());
    setOperationId(dataInput.readUTF());
    setOperationParameters(dataInput.readUTF());
  }

  @Override
  protected void doWrite(DataOutput dataOutput)
    throws IOException
  {
    dataOutput.writeUTF(getOperation());
    dataOutput.writeUTF(getStationUserName());
    dataOutput.writeUTF(getCloudIdentity());
    dataOutput.writeUTF(getOperationId());
    dataOutput.writeUTF(getOperationParameters());
  }

  @Override
  public boolean truncate(int maxBytes)
  {
    ByteBuffer timestampBytes = new ByteBuffer(16);
    try
    {
      if( version == 1 )
      {
        getTimestamp().encode(timestampBytes);
      }
      else
      {
        getTimestamp().encode48(timestampBytes);
      }
    }
    catch( IOException ioe )
    {
      // Should not be possible with a plain ByteBuffer
      return false;
    }

    int fixedBytes =
      timestampBytes.getLength() +
        ByteBuffer.utfEncodedSize(getOperation()) +
        ByteBuffer.utfEncodedSize(getStationUserName()) +
        ByteBuffer.utfEncodedSize(getCloudIdentity()) +
        ByteBuffer.utfEncodedSize(getOperationId());

    if( fixedBytes > maxBytes - 2 )  // Need room for at least the 2-byte length overhead
    {
      return false;
    }

    String parameterString = getOperationParameters();
    int parameterBytes = ByteBuffer.utfEncodedSize(parameterString);
    if( fixedBytes + parameterBytes <= maxBytes )
    {
      return true;
    }

    int messageLen = Math.min(maxBytes - fixedBytes - 2, parameterString.length());
    parameterBytes = ByteBuffer.utfEncodedSize(parameterString.substring(0, messageLen));

    while( fixedBytes + parameterBytes > maxBytes )
    {
      --messageLen;
      parameterBytes -= ByteBuffer.utfEncodedSize(parameterString.charAt(messageLen));
    }

    setOperationParameters(parameterString.substring(0, messageLen));
    return true;
  }

  public static BCloudAuditRecord fromCommandRequest(CommandRequest request)
  {
    BAbsTime timestamp = BAbsTime.now();

    // Get the subject from the JWT
    String subject = null;
    Object auth = request.getAuth();

    if( auth != null )
    {
      try
      {
        String[] parts = auth.toString().split("\\.");
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        subject = claims.optString("sub", null);
      }
      // Don't let errors parsing the JWT prevent the audit history
      catch( IllegalArgumentException | ArrayIndexOutOfBoundsException | JSONException ex )
      {
        if( log.isLoggable(Level.FINE) )
        {
          log.log(Level.INFO, "error processing jwt", ex);
        }
        else
        {
          log.log(Level.INFO, "error processing jwt");
        }
      }
    }

    // Fall back to the caller if no subject was found in a JWT
    if( subject == null )
    {
      subject = request.getCaller();
    }

    return new BCloudAuditRecord(
      timestamp,
      request.getCommandName(),
      request.getUser().getUsername(),
      subject,
      request.getCommandId(),
      request.getCommandParams());
  }

  public static BCloudAuditRecord fromNiagaraRemoteConfig(String deviceId, String action)
  {
    BAbsTime timestamp = BAbsTime.now();

    return new BCloudAuditRecord(
      timestamp,
      action,
      "",
      "FoxC",
      "",
      "remoteDeviceUuid=["+deviceId+ ']');
  }

  //region Property "stationUserName"

  /**
   * Get the {@code stationUserName} property.
   * @see #setStationUserName
   */
  @Generated
  public String getStationUserName() { return getString(stationUserName); }

  /**
   * Set the {@code stationUserName} property.
   * @see #getStationUserName
   */
  @Generated
  public void setStationUserName(String v) { setString(stationUserName, v, null); }

  /**
   * Slot for the {@code stationUserName} property.
   * @see #getStationUserName
   * @see #setStationUserName
   */
  @Generated
  public static final Property stationUserName = newProperty(0, "", null);

  //endregion Property "stationUserName"

  //region Property "cloudIdentity"

  /**
   * Get the {@code cloudIdentity} property.
   * @see #setCloudIdentity
   */
  @Generated
  public String getCloudIdentity() { return getString(cloudIdentity); }

  /**
   * Set the {@code cloudIdentity} property.
   * @see #getCloudIdentity
   */
  @Generated
  public void setCloudIdentity(String v) { setString(cloudIdentity, v, null); }

  /**
   * Slot for the {@code cloudIdentity} property.
   * @see #getCloudIdentity
   * @see #setCloudIdentity
   */
  @Generated
  public static final Property cloudIdentity = newProperty(0, "", null);

  //endregion Property "cloudIdentity"

  //region Property "operationId"

  /**
   * Get the {@code operationId} property.
   * @see #setOperationId
   */
  @Generated
  public String getOperationId() { return getString(operationId); }

  /**
   * Set the {@code operationId} property.
   * @see #getOperationId
   */
  @Generated
  public void setOperationId(String v) { setString(operationId, v, null); }

  /**
   * Slot for the {@code operationId} property.
   * @see #getOperationId
   * @see #setOperationId
   */
  @Generated
  public static final Property operationId = newProperty(0, "", null);

  //endregion Property "operationId"

  //region Property "operationParameters"

  /**
   * Get the {@code operationParameters} property.
   * @see #setOperationParameters
   */
  @Generated
  public String getOperationParameters() { return getString(operationParameters); }

  /**
   * Set the {@code operationParameters} property.
   * @see #getOperationParameters
   */
  @Generated
  public void setOperationParameters(String v) { setString(operationParameters, v, null); }

  /**
   * Slot for the {@code operationParameters} property.
   * @see #getOperationParameters
   * @see #setOperationParameters
   */
  @Generated
  public static final Property operationParameters = newProperty(0, "", null);

  //endregion Property "operationParameters"

  //region Type

  @Override
  @Generated
  public Type getType() { return TYPE; }

  @Generated
  public static final Type TYPE = Sys.loadType(BCloudAuditRecord.class);

  //endregion Type

  protected static final Logger log = Logger.getLogger("cloudLink.audit");
}
