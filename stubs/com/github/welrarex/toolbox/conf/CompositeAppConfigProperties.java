package com.github.welrarex.toolbox.conf;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the maker's common library (not served by any registry): the application's settings, read
 * from the classpath's application.properties and the JVM's system properties; what {@link #merge(Map)} was
 * given (settings fetched at run time) takes effect at once, before both.
 */
public class CompositeAppConfigProperties {
    private static final CompositeAppConfigProperties INSTANCE = new CompositeAppConfigProperties();

    private final Properties fileProperties = new Properties();
    private final Map<String, String> mergedProperties = new ConcurrentHashMap<>();

    private CompositeAppConfigProperties() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try (InputStream in = (null == loader ? getClass().getClassLoader() : loader).getResourceAsStream("application.properties")) {
            if (null != in) {
                fileProperties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read application.properties", e);
        }
    }

    public static CompositeAppConfigProperties getInstance() {
        return INSTANCE;
    }

    /** The setting's value, trimmed, or null where it is unset. */
    public String getValue(String key) {
        String value = mergedProperties.get(key);
        if (null == value) {
            value = System.getProperty(key, fileProperties.getProperty(key));
        }
        return null == value ? null : value.trim();
    }

    /** The setting as a number, -1 where it is unset or not a number. */
    public int intValue(String key) {
        return intValue(key, -1);
    }

    public int intValue(String key, int defaultValue) {
        return (int) longValue(key, defaultValue);
    }

    public long longValue(String key, long defaultValue) {
        try {
            return Long.parseLong(getValue(key));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean boolValue(String key) {
        return Boolean.parseBoolean(getValue(key));
    }

    /** The comma separated values of the setting, or null where it is unset. */
    public String[] arrayValue(String key) {
        String value = getValue(key);
        return null == value ? null : Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toArray(String[]::new);
    }

    public void merge(Map<String, String> settings) {
        mergedProperties.putAll(settings);
    }
}
