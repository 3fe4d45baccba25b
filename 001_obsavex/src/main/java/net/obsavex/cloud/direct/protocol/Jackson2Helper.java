/*
 * Wraps one shared, statically configured Jackson ObjectMapper for turning objects into JSON and
 * back. Every helper catches failures, prints the stack trace and returns null instead of
 * throwing. readValue also copies the rejected text to a temporary file. The mapper skips unknown
 * JSON fields when reading and leaves out null and empty values when writing.
 */
package net.obsavex.cloud.direct.protocol;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import system.io.IOHelper;

public class Jackson2Helper {

    private static ObjectMapper objectMapper = null;
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    static {
        synchronized (Jackson2Helper.class) {
            objectMapper = new ObjectMapper();
            objectMapper.getSerializationConfig().with(dateFormat);
            objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            // The second call replaces the first, so the effective rule is NON_EMPTY, which also
            // drops nulls.
            objectMapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
            try {
                // Lets incoming JSON carry fields that the target class lacks without failing.
                objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            } catch (Throwable e) {

            }
        }
    }

    /**
     * Returns the shared instance, so any change to its configuration affects every caller in the
     * process.
     */
    public static ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    @SuppressWarnings("unchecked")
    public static <T> T readValue(String value, Class<?> clazz) {
        try {
            return (T) objectMapper.readValue(value, clazz);
        } catch (JsonParseException e) {
            e.printStackTrace();
            // The input is saved before null is returned, and the other two exception branches do
            // the same.
            saveJsonToTempFile(value, clazz);
        } catch (JsonMappingException e) {
            e.printStackTrace();
            saveJsonToTempFile(value, clazz);
        } catch (IOException e) {
            e.printStackTrace();
            saveJsonToTempFile(value, clazz);
        }
        return null;
    }

    private static void saveJsonToTempFile(String json, Class<?> clazz) {
        // The file is java.io.tmpdir/eson/<current millis>.json, so two failures in the same
        // millisecond target the same file.
        String file = System.getProperty("java.io.tmpdir")
                + File.separator + "eson" + File.separator
                + new Date().getTime() + ".json";
        try {

            // Errors while saving are only printed, so readValue still returns null.
            IOHelper.saveAsFile(json.getBytes("UTF-8"), file);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    @JsonIgnore
    public static String fromObject(Object obj) {
        try {
            return objectMapper.writeValueAsString(obj);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T parseObject(String json, Class<?> type) {
        try {
            return (T) objectMapper.readValue(json, type);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T parseObject(InputStream json, Class<?> type) {
        try {
            return (T) objectMapper.readValue(json, type);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static JsonNode parseTree(InputStream json) {
        try {
            return objectMapper.readTree(json);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
