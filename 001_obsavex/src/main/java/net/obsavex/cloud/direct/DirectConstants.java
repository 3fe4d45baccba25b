/*
 * Holds shared direct-mode constants: a yyyyMMdd formatter, the UTF-8 charset, a sorted set of
 * whitespace characters, and the configuration key for the upload thread count.
 */
package net.obsavex.cloud.direct;

import java.nio.charset.Charset;
import java.util.Arrays;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * DirectConstants
 *
 */
public abstract class DirectConstants {
    private static final FastDateFormat dateFormat;

    public static final Charset UTF8Charset;

    static final char[] whitespaceChars = new char[]{(char) 0x3000/*WideSpace*/, ' ', '\t', '\n', '\r', (char) 0xA0};


    /***
     * 直连上传线程数的配置键
     */
    public static final String P_DIRECT_UPLOAD_THREAD_COUNT = "direct.upload.thread.count";

    static {
        synchronized (DirectConstants.class) {
            dateFormat = FastDateFormat.getInstance("yyyyMMdd");
            UTF8Charset = Charset.forName("UTF-8");
            // Sorting in place keeps whitespaceChars ascending, which Arrays.binarySearch lookups
            // require.
            Arrays.sort(whitespaceChars);
        }
    }



}
