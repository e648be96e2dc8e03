/*
 * Loads a java.util.Properties from a file path and logs failures rather than throwing them. A
 * missing or unreadable file yields an empty or partly filled object. EQUALS is the key/value
 * separator that PropertyUpdater writes.
 */
package com.quanotro.ia.installprereqs;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class PropertyUtil {


    private static final Logger LOG = Logger.getLogger(PropertyUtil.class);
    
    public static final char EQUALS = '=';

    private PropertyUtil() {

    }


    public static Properties loadProperties(String path) {
        Properties properties = new Properties();
        InputStream is = null;
        try {
            is = new FileInputStream(path);
            properties.load(is);
        } catch (FileNotFoundException e) {
            LOG.error(e);
        } catch (IOException e) {
            LOG.error(e);
        } finally {
            // is stays null when the file could not be opened, so only a stream that was actually
            // opened is closed.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    LOG.debug(e);
                }
            }
        }
        return properties;
    }
}
