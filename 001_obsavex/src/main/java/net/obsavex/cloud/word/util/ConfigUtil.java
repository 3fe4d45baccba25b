/*
 * Static helpers that read settings from the SystemConfig instance obtained once when the class
 * loads, and getBoolean, getInt32, getSessionInfoName and get all delegate to it. loadConfig
 * instead builds a new SystemConfig from a classpath resource and returns it without touching that
 * shared instance.
 */
package net.obsavex.cloud.word.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import net.obsavex.cloud.word.config.SystemConfig;

import org.xbrl.word.common.ConfigProperties;

/**
 * 以后取消使用
 *
 */
@Deprecated
public class ConfigUtil {
  private static final SystemConfig systemConfig = SystemConfig.getInstance();

  /**
   * 加载默认配置文件。
   */
  public static SystemConfig loadDefaultConfig() {
    return loadConfig("/config.properties");
  }

  /**
   * 加载子系统的默认配置。
   * 
   * @param settingUrl
   *          应用程序配置文件（classes）目录下的相对路径。
   */
  public static SystemConfig loadConfig(String settingUrl) {
    SystemConfig result = null;
    InputStream inStream = null;
    try {
      // A leading slash makes getResource resolve from the classpath root, and a missing resource
      // returns null before any stream is opened.
      URL settings = ConfigUtil.class.getResource(settingUrl);
      if (settings == null) {
        return null;
      }
      inStream = settings.openStream();
      result = new SystemConfig(inStream);
    } catch (IOException e) {
      // An I/O failure is printed and null is returned, while the finally block closes the stream
      // either way.
      e.printStackTrace();
    } finally {
      if (inStream != null) {
        try {
          inStream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    return result;
  }

  /**
   * 得到系统配置。（除了子系统的配置信息）。
   */
  public static ConfigProperties getConfigProperties() {
    return systemConfig;
  }

  public static boolean getBoolean(String name, boolean defaultValue) {
    return systemConfig.getBoolean(name, defaultValue);
  }

  public static int getInt32(String name, int defaultValue) {
    return systemConfig.getInt32(name, defaultValue);
  }

  public final static String getSessionInfoName() {
    return systemConfig.getString("sessionInfoName");
  }

  public static final String get(String key) {
    // Any exception from the lookup is swallowed and becomes an empty string instead of
    // propagating.
    try {
      return systemConfig.getString(key);
    } catch (Exception e) {
      return "";
    }
  }
}
