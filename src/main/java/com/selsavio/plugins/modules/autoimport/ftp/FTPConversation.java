/*
 * Base for work done during an FTP session: FTPTalk sets singleFile from the URL and then calls
 * run, which is empty here.
 */
package com.selsavio.plugins.modules.autoimport.ftp;

import org.jetbrains.annotations.Nullable;

public class FTPConversation {
  @Nullable
  public String singleFile=null;

  public void run(FTPTalk ftp) throws Exception {
  }

  public void setFileName(String name) {
    singleFile = name;
  }
}
