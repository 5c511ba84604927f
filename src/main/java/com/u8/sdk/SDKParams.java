/*
 * Reads string and integer values from the loaded developer properties.
 */
package com.u8.sdk;

import java.util.Properties;

/**
 * The developer config (assets/developer_config.properties).
 */
public class SDKParams {
    private final Properties properties;

    public SDKParams(Properties properties) {
        this.properties = properties;
    }

    public String getString(String key) {
        // A missing key gives "" rather than null.
        return properties.getProperty(key, "");
    }

    public int getInt(String key) {
        try {
            // Surrounding spaces are trimmed first, so " 12 " gives 12, while "abc" or a missing
            // key gives 0.
            return Integer.parseInt(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
