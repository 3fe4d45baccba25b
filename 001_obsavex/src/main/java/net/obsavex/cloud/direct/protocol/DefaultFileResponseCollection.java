/*
 * Parses either a single response object or an array of responses into one list, so callers handle
 * both shapes alike.
 */
package net.obsavex.cloud.direct.protocol;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * 文件处理结果集合
 *
 */
public class DefaultFileResponseCollection extends ArrayList<DefaultFileResponse> {
    private static final long serialVersionUID = 1L;

    public static DefaultFileResponseCollection fromJson(String json) {

        // Null or empty text gives an empty list rather than null.
        if (StringUtils.isEmpty(json)) return new DefaultFileResponseCollection();

        if (json.startsWith("{")) {
            DefaultFileResponseCollection list = new DefaultFileResponseCollection();
            // A parse failure here yields a list holding one null entry; in the array branch a
            // failure yields null.
            list.add(Jackson2Helper.parseObject(json, DefaultFileResponse.class));
            return list;
        } else {
            return Jackson2Helper.parseObject(json, DefaultFileResponseCollection.class);
        }
    }
}
