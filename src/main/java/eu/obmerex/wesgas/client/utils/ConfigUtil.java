package eu.obmerex.wesgas.client.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads settings from assets/config.properties.
 */
public class ConfigUtil {

    /**
     * "ServerURL" is the address chosen in SelectUrlFragment once there is one.
     */
    public static String getProperty(String key, Context context) throws IOException {
        // A chosen address wins over the file. Every other key, and ServerURL before a choice,
        // re-reads config.properties on each call and gives null if the key is absent.
        if (key.equals("ServerURL") && Constants.BASE_URL != null) {
            return Constants.BASE_URL;
        }
        Properties properties = new Properties();
        try (InputStream inputStream = context.getAssets().open("config.properties")) {
            properties.load(inputStream);
        }
        return properties.getProperty(key);
    }
}
