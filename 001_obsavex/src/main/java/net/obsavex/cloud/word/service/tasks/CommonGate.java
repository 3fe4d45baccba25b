/*
 * Base for storage gates that resolve file names against a home folder and leave reading and
 * saving to subclasses. startup must run first to set the home used by getAbsolutePath; before
 * that, or with an empty home, names pass through unchanged. makePath joins a folder and a name
 * using the folder's own separator style, and md5File hashes a local file into a hex string.
 * localExists, keepAlive and close are defaults that report false or do nothing.
 */
package net.obsavex.cloud.word.service.tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.lang.StringUtils;

public abstract class CommonGate {

    /**
     * Home folder set by startup; while it is empty, getAbsolutePath returns names unchanged.
     */
    private String remoteHome;

    /**
     * Default reports that no local copy exists; subclasses with local storage can override it.
     */
    public boolean localExists(String fileName) {
        return false;
    }

    /**
     * Joins remoteHome and the name with makePath. If the result contains any '/', every backslash
     * is turned into '/', so home "/home" and name "a\b" give "/home/a/b". A result with only
     * backslashes keeps them.
     */
    public String getAbsolutePath(String fileName) {
        if (!StringUtils.isEmpty(this.remoteHome)) {
            String path = CommonGate.makePath(this.remoteHome, fileName);

            if (path.contains("/")) {
                path = StringUtils.replaceChars(path, '\\', '/');
            }

            return path;
        }

        return fileName;
    }

    /**
     * Streams the file through an MD5 digest in 8196-byte chunks and returns 32 lowercase hex
     * characters. It returns null after printing the stack trace if the algorithm is unavailable
     * or the file is missing or unreadable.
     */
    public String md5File(String filePath) {
        MessageDigest ds = null;
        InputStream fileIs = null;
        try {
            ds = MessageDigest.getInstance("MD5");
            fileIs = new FileInputStream(filePath);
            int len = 0;
            byte[] buf = new byte[8196];
            while ((len = fileIs.read(buf)) > 0) {
                ds.update(buf, 0, len);
            }
            byte[] data = ds.digest();
            StringBuilder sb = new StringBuilder(0x20);
            for (int i = 0; i < data.length; i++) {
                int value = data[i];
                // Bytes are signed, so adding 256 maps -1 to 255, which prints as "ff".
                if (value < 0) {
                    value += 256;
                }
                // Pads single-digit values so each byte takes two characters: 10 becomes "0a", not
                // "a".
                if (value < 16) {
                    sb.append("0");
                }

                sb.append(Integer.toHexString(value));
            }

            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();

            return null;
        } catch (FileNotFoundException e) {
            e.printStackTrace();

            return null;
        } catch (IOException e) {
            e.printStackTrace();

            return null;
        } finally {
            // Closed in finally so the stream is released on every return path, including the null
            // returns.
            if (fileIs != null) {
                try {
                    fileIs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Here it only records the home folder and returns true; the signature lets overrides throw
     * IOException.
     */
    public boolean startup(String home) throws IOException {
        this.remoteHome = home;
        return true;
    }

    public abstract long getLength(String fileName);

    public abstract InputStream getInputStream(String fileName, int length, String md5) throws IOException;

    /**
     * Delegates to the abstract variant with length 0 and md5 null.
     */
    public InputStream getInputStream(String fileName) throws IOException {
        return this.getInputStream(fileName, 0, null);
    }

    public abstract File getLocalFile(String fileName);

    public abstract void save(String fileName, InputStream stream) throws IOException;

    public void keepAlive() {
    }

    /**
     * Uses '/' when folder contains '/', a backslash when it contains only backslashes, and '/'
     * otherwise, without doubling a trailing separator. For example ("/data", "x") gives
     * "/data/x", ("C:\dir", "x") gives "C:\dir\x" and ("data", "x") gives "data/x". An empty
     * folder returns subPath as is.
     */
    public static String makePath(String folder, String subPath) {
        if (StringUtils.isEmpty(folder)) {
            return subPath;
        }

        if (folder.contains("/")) {
            // Root folder: avoids "//a" when subPath already starts with '/'.
            if ("/".equals(folder)) {
                if (subPath.startsWith("/")) {
                    return subPath;
                }

                return new StringBuilder("/").append(subPath).toString();
            }

            return new StringBuilder(folder).append(folder.endsWith("/") ? "" : "/").append(subPath).toString();
        }

        if (folder.contains("\\")) {
            if (folder == null || "\\".equals(folder)) {
                return new StringBuilder("\\").append(subPath).toString();
            }

            return new StringBuilder(folder).append(folder.endsWith("\\") ? "" : "\\").append(subPath).toString();
        }

        return new StringBuilder(folder).append(folder.endsWith("/") ? "" : "/").append(subPath).toString();
    }

    public void close() {
    }
}
