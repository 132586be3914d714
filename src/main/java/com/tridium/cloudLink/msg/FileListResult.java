package com.tridium.cloudLink.msg;

import java.util.List;

public class FileListResult
{
  public List<FileInformation> getFileList()
  { return fileList; }

  public void setFileList(List<FileInformation> fileInformationList)
  { this.fileList = fileInformationList; }

  /**
   * One file in a file list result. No code in the module reads members of it yet.
   */
  public static class FileInformation
  {
  }

//region Fields
private List<FileInformation> fileList;
//endregion Fields
}
