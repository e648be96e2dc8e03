/*
 * Loads the classpath resource /resources/version.properties once, during class initialization,
 * and getResourceProperties hands that same Properties object to every caller. initProperties
 * resolves the path through the Class of a new ResourceLocator, and the leading slash makes the
 * lookup absolute rather than relative to that class's package.
 */
package com.quanotro.ia.prodversion;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ResourceProperties {
    private static final Logger log = Logger.getLogger(ResourceProperties.class);
    private static final String propertiesFileName
                    = "/resources/version.properties";
    /**
     * Must stay declared after log: initProperties logs its errors, and a logger field declared
     * below this one would still be null while this initializer runs.
     */
    private static final Properties resourceProperties
                                                             = initProperties();

    public static Properties initProperties() {
        ResourceLocator loc = new ResourceLocator();
        Properties prop = new Properties();
        InputStream is = loc.getClass().getResourceAsStream(propertiesFileName);
        // A missing resource or a read failure is only logged, so the caller receives an empty or
        // partly filled Properties object rather than null.
        if (is == null) {
            log.error("properties file " + propertiesFileName + " not found");
            return prop;
        }
        try (InputStream in = is) {
            prop.load(in);
        } catch (IOException e) {
            log.error("properties file " + propertiesFileName + " not found");
            log.error(e);
        }
        return prop;
    }

    public static Properties getResourceProperties() {
        return resourceProperties;
    }
}
