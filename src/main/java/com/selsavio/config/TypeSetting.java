/*
 * Reads the edition target from type.json in the application's directory once, on the first
 * getInstance call, and serves its id and version. If the file is absent, defaults are kept: an
 * empty id and version 1. If any read or parse step throws, the error is logged and the defaults
 * remain.
 */
package com.selsavio.config;

import com.selsavio.cordage.base.ApplicationProvider;
import com.selsavio.cordage.util.CoreUtil;

import java.io.File;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class TypeSetting
{
  private static Logger log = Logger.getLogger(TypeSetting.class);
  
  private static TypeSetting instance;
  
  private String targetId = "";
  private int targetVersion = 1;
  
  private TypeSetting()
  {
    File typeFile = new File(ApplicationProvider.getInstance().getApplication().getPath() + File.separator + "type.json");
    if (typeFile.exists()) {
      try {
        JSONObject jsonSource = new JSONObject(CoreUtil.readStringFromFile(typeFile.getAbsolutePath()));
        // Fields are assigned in turn, so if the id reads but the version is missing, the id is
        // kept and the version stays 1.
        targetId = jsonSource.getJSONObject("target").getString("id");
        targetVersion = jsonSource.getJSONObject("target").getInt("version");
      } catch (Exception e) {
        log.error("Unable to load type settings.",e);
      }
    }
  }
  
  public synchronized static TypeSetting getInstance()
  {
    if (instance == null)
      instance = new TypeSetting();
    return instance;
  }
  
  public static boolean isExpress1Edition()
  {
    // Exact, case-sensitive match on the target id.
    return getInstance().targetId.equals("Express 1");
  }
  
  public String getTargetId() {
    return targetId;
  }
  
  public int getTargetVersion() {
    return targetVersion;
  }
}
