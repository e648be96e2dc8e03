/*
 * Fills gaps in a target properties file from a source file. Keys that the target lacks, or holds
 * with an empty value, are collected with the source's value and then written into the target file
 * in place. Keys the target already sets to a non-empty value are left unchanged.
 */
package com.quanotro.ia.installprereqs;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Logger;

/**
 * Copies properties from a source file into a target file where the target lacks them or has them empty.
 *
 */
public class PropertyMerger {

    private static final Logger LOG = Logger.getLogger(PropertyMerger.class);

    /**
     * main method
     * 
     * @param args
     * @throws PropertyException
     */
    public static void main(String... args) throws PropertyException, ConfigurationException {
        // Expects exactly two arguments, source path first and target path second; any other count
        // throws PropertyException before any file is read.
        if (args.length != 2) {
            throw new PropertyException("There are 2 arguments should be provided");
        }

        PropertyMerger merger = new PropertyMerger();
        merger.merge(args[0], args[1]);
    }


    /**
     * Merge method
     * 
     * @param sourcePath
     * @param targetPath
     * @throws ConfigurationException
     */
    public void merge(String sourcePath, String targetPath) throws ConfigurationException {
        Properties sourceProps = PropertyUtil.loadProperties(sourcePath);
        Properties targetProps = PropertyUtil.loadProperties(targetPath);

        Map<String, String> newProperties = new HashMap<String, String>();
        Set<Map.Entry<Object, Object>> entries = sourceProps.entrySet();
        for (Map.Entry<Object, Object> entry : entries) {
            String key = entry.getKey().toString();

            // For example, source A=1, B=2 against target A= (empty) and B=5 collects only A=1,
            // and B keeps 5.
            if (!targetProps.containsKey(key) || isEmpty(targetProps.get(key))) {
                newProperties.put(key, entry.getValue().toString());
            }
        }

        appendNewProperties(targetPath, newProperties);
    }

    private static boolean isEmpty(Object property) {
        // A value made only of spaces is not empty here, so the target keeps it.
        return (property == null) || property.toString().isEmpty();
    }

    private void appendNewProperties(String targetPath, Map<String, String> props) throws ConfigurationException {
        // When nothing was collected, the target file is not opened or rewritten.
        if (!props.isEmpty()) {
            PropertiesConfiguration config = new PropertiesConfiguration(targetPath);
            // Sets one separator, taken from PropertyUtil.EQUALS, for every entry written when the
            // layout is saved.
            config.getLayout().setGlobalSeparator(String.valueOf(PropertyUtil.EQUALS));
            for (Map.Entry<String, String> property : props.entrySet()) {
                String key = property.getKey();
                String value = property.getValue();
                // A key present in the target with an empty value is replaced where it stands; a
                // missing key is added as a new entry.
                if (config.containsKey(key)) {
                    config.setProperty(key, value);
                    LOG.debug(String.format("Property with key [%s] was updated with value [%s]", key, value));
                } else {
                    config.addProperty(key, value);
                    LOG.debug(String.format("Property with key [%s] was added with value [%s]", key, value));
                }
            }
            // Writes the updated configuration back to the file it was loaded from, targetPath.
            config.save();
        }
    }
}
