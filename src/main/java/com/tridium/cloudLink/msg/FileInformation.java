package com.tridium.cloudLink.msg;

/**
 * One file in a file list result. No code in the module reads members of it yet.
 */
public class FileInformation
{
}
