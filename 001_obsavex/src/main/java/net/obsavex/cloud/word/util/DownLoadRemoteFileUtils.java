/*
 * Copies the body of an HTTP resource to a local file. It creates any missing parent directories
 * and the file, opens the connection, and streams the response in 2048-byte chunks through
 * buffered streams. On failure it removes the file and rethrows as an unchecked exception, and the
 * finally block closes both streams and disconnects.
 */
package net.obsavex.cloud.word.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownLoadRemoteFileUtils {

  public static void downLoadFile(String remotePath, String localPath) {
    HttpURLConnection urlConn = null;
    BufferedInputStream bis = null; // 输入流
    BufferedOutputStream bos = null; // 输出流
    File file = new File(localPath);
    boolean created = false;

    try {
      // An existing file is not recreated here, but it is truncated and overwritten once the
      // output stream opens.
      if (!file.exists()) {
        if (!file.getParentFile().exists()) {
          file.getParentFile().mkdirs();
        }
        created = file.createNewFile();
      }

      URL url = new URL(remotePath);
      urlConn = (HttpURLConnection) url.openConnection();
      urlConn.connect();// 连接
      bis = new BufferedInputStream(urlConn.getInputStream());
      bos = new BufferedOutputStream(new FileOutputStream(file));
      // 读取
      int size = 0;
      byte[] buf = new byte[2048];
      while ((size = bis.read(buf)) != -1) {
        bos.write(buf, 0, size);
      }
      // 清空缓存
      bos.flush();
    } catch (Exception e) {
      // Every failure is printed and passed to the caller; a partly written or empty file is removed.
      e.printStackTrace();
      try {
        if (bos != null)
          bos.close();
      } catch (Exception ce) {
      }
      // The file is deleted if this call created it or had opened it for writing, so a file that
      // already existed and was truncated is removed too.
      if (created || bos != null) {
        file.delete();
      }
      throw new RuntimeException(e);
    } finally {
      // 关闭
      try {
        if (bis != null)
          bis.close();
      } catch (Exception e) {
      }
      try {
        if (bos != null)
          bos.close();
      } catch (Exception e) {
      }
      try {
        if (urlConn != null)
          urlConn.disconnect();
      } catch (Exception e) {
      }
    }
  }

  public static void main(String[] args) {
    String remotePath = "http://203.0.113.8:9088/XBRL_WORD/xbrl/info/browseFile.do?fileName=$SSE_REPORT_HOME/check/2014/600017/20140920002/20140920002-001_result.xml";
    String localPath = "D:/usr2/" + "20140920002-001_result.xml";
    downLoadFile(remotePath, localPath);
  }
}
