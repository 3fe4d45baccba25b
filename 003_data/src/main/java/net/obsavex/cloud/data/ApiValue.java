/*
 * Provides shared marker objects that print as empty text, and a helper that swaps null or blank
 * strings for the empty marker.
 */
package net.obsavex.cloud.data;

import org.apache.commons.lang3.StringUtils;

import system.lang.CLRString;

public class ApiValue {

    /**
     * 空值
     */
    public static final ApiValue EMPTY_VALUE = new ApiValue();
    public static final ApiValue NULL_VALUE = new ApiValue();

    private ApiValue() {

    }

    /**
     * Null, and strings that trim to empty, become EMPTY_VALUE; any other value, including
     * NULL_VALUE, is returned unchanged.
     */
    public static Object getEmptyValue(Object s) {
        if (s == null) {
            return EMPTY_VALUE;
        } else if (s instanceof String && StringUtils.isEmpty(CLRString.trim(s.toString()))) {
            return EMPTY_VALUE;
        }
        return s;
    }

 
    @Override
    public String toString() {
        return "";
    }
}
