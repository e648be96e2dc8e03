package com.quanotro.ia.installprereqs;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Provides the properties defined in the install prerequisites resource file
 */
public class ResourceProperties {

    private static final Logger LOG = Logger.getLogger(ResourceProperties.class);
    private static final String PROPERTIES_FILE_NAME = "/resources/installprereqs.properties";

    /**
     * Loaded once when the class initialises. A missing or unreadable resource leaves this empty
     * instead of failing.
     */
    private static final Properties RESOURCE_PROPERTIES = initProperties();

    /**
     * Initialize resource properties from file
     * @return Properties of objects defined in properties file
     */
    public static Properties initProperties() {
        ResourceLocator locator = new ResourceLocator();
        Properties prop = new Properties();
        // The leading "/" resolves the file from the classpath root. ResourceLocator only supplies
        // a class to call getResourceAsStream on.
        InputStream is = locator.getClass().getResourceAsStream(PROPERTIES_FILE_NAME);
        if (is == null) {
            LOG.error(String.format("properties file %s not found", PROPERTIES_FILE_NAME));
            return prop;
        }
        try (InputStream in = is) {
            prop.load(in);
        } catch (IOException e) {
            LOG.error(String.format("properties file %s not found", PROPERTIES_FILE_NAME));
            LOG.error(e);
        }
        return prop;
    }

    /**
     * Return resource properties of file
     * */
    public static Properties getResourceProperties() {
        // The shared set becomes the defaults of a new object, so callers' setProperty calls do
        // not change it. Only getProperty falls through to the defaults; get() does not.
        return new Properties(RESOURCE_PROPERTIES);
    }

    static class ResourceLocator {

    }
}
