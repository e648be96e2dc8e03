package com.quanotro.ia.installprereqs;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Class for removing properties from provided property file
 * */
public class PropertyRemover {

    /**
     * @param args first argument is path to property file, other arguments is property keys, which need to be removed
     * */
    public static void main(String... args) throws PropertyException, ConfigurationException {
        // The first argument is the file path, so at least one key to remove must follow it.
        if (args.length < 2) {
            throw new PropertyException("At least 2 arguments should be provided");
        }
        PropertyRemover remover = new PropertyRemover();
        remover.remove(args[0], Arrays.asList(Arrays.copyOfRange(args, 1, args.length)));
    }

    /**
     * Removing properties from property file
     *
     * @param propertyPath path to property file
     * @param props property keys
     * @throws ConfigurationException
     * */
    public void remove(String propertyPath, List<String> props) throws ConfigurationException {
        PropertiesConfiguration config = new PropertiesConfiguration(propertyPath);
        for (String key : props) {
            if (key.endsWith(".*")) {
                // A key ending in ".*" is a prefix wildcard. For "db.*" the last two characters
                // are dropped and every key that getKeys returns for prefix "db" is cleared.
                Iterator<String> keys = config.getKeys(key.substring(0, key.length() - 2));
                while (keys.hasNext()) {
                    config.clearProperty(keys.next());
                }
            } else {
                config.clearProperty(key);
            }
        }
        // The file is written only here, so an exception earlier leaves it unchanged.
        config.save();
    }
}
