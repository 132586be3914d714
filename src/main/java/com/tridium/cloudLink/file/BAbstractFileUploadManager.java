package com.tridium.cloudLink.file;

import com.tridium.cloudLink.channel.BAbstractClientChannel;

import java.util.Optional;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Abstract for Cloud Link platform file upload manager components.
 */
@NiagaraType
public abstract class BAbstractFileUploadManager
  extends BComponent
{
  //region Type
  
  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BAbstractFileUploadManager.class);
  
  //endregion Type
  
  //region Platform Type
  
  public abstract String getPlatformType();
  
  //endregion Platform Type
  
  //region File Uploader

  public abstract Optional<FileUploader> getFileUploader(BAbstractClientChannel channel);
  
  //endregion File Uploader

}
