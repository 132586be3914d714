/*
 * Carries a list of file information; the setter stores the given list reference as is, and the
 * getter returns it, or null before any set.
 */
package com.tridium.cloudLink.msg;

import java.util.List;

public class FileListResult
{
  public List<FileInformation> getFileList()
  { return fileList; }

  public void setFileList(List<FileInformation> fileInformationList)
  { this.fileList = fileInformationList; }

//region Fields
private List<FileInformation> fileList;
//endregion Fields
}
