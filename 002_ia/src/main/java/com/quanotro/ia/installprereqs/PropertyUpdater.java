/*
 * Sets or adds key/value pairs in a properties file named on the command line, then saves the
 * file. main expects the file path followed by key/value pairs, and update walks the remaining
 * arguments two at a time. For example, "app.properties a 1 b 2" has five arguments, an odd count,
 * so update receives [a, 1, b, 2].
 */
package com.quanotro.ia.installprereqs;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

public class PropertyUpdater {
    
    public static void main(String... args) throws PropertyException, ConfigurationException {
        if (args.length < 3) {
            throw new PropertyException("There are at least 3 arguments should be provided");
        }
        // An even count would leave a key without a value, because the path takes one argument and
        // every pair takes two.
        if (args.length % 2 == 0) {
            throw new PropertyException("Not valid count of arguments");
        }
        PropertyUpdater updater = new PropertyUpdater();
        updater.update(args[0], Arrays.asList(Arrays.copyOfRange(args, 1, args.length)));
    }
    
    private void update(String propertyPath, List<String> values) throws ConfigurationException {
        PropertiesConfiguration config = new PropertiesConfiguration(propertyPath);
        // Entries written by save use "=" between key and value.
        config.getLayout().setGlobalSeparator(String.valueOf(PropertyUtil.EQUALS));
        for (Iterator<String> iterator = values.iterator(); iterator.hasNext();) {
            String key = iterator.next();
            // A trailing key with no value after it is skipped; main's odd-count check rules this
            // out.
            if (iterator.hasNext()) {
                String value = iterator.next();
                // An existing key has its value replaced rather than gaining a second value.
                if (config.containsKey(key)) {
                    config.setProperty(key, value);
                } else {
                    config.addProperty(key, value);
                }
            }
        }
        config.save();
    }
    
    
    
}
