/*
 * Prefixes each message with its key and fills in arguments with MessageFormat. init replaces the
 * single shared bundle, so every later lookup uses the new locale.
 */
package com.quanotro.ia.prodversion;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up version related messages in the resources.sip_errorcode bundle.
 */
public class VersionMessageUtil {
    private static String resourceFile = "resources.sip_errorcode";
    private static ResourceBundle rs = ResourceBundle.getBundle(resourceFile,
            Locale.getDefault());
    
    public static void init (String l) {
        String[] loc;
        Locale locale;
        
        // The locale string splits on underscores: en_US gives language en and country US, and any
        // parts after the third are ignored.
        loc = l.split("_");
        
        if (loc.length == 1)
            locale = new Locale (l);
        else if (loc.length == 2)
            locale = new Locale (loc[0], loc[1]);
        else 
            locale = new Locale (loc[0], loc[1], loc[2]);
        
        rs = ResourceBundle.getBundle(resourceFile, locale);            
    }

    public static String getMessage(String key) {
        try {
            return key + ": " + rs.getString(key);
        } catch (MissingResourceException e) {
            // A missing key falls back to message SIP-01001, with the missing key as its argument.
            return getMessage("SIP-01001", new Object[]{key});
        }
    }

    public static String getMessage(String key, Object args) {
        String message = getMessage(key);
        // Doubling single quotes makes MessageFormat keep them as literal apostrophes instead of
        // opening a quoted section.
        message = message.replace("'", "''");
        // A null args is passed as a one-element array, so {0} prints null. A non-null args must
        // be an Object[], or the cast throws.
        if (args == null) {
            message = MessageFormat.format(message, args);
        } else {
            message = MessageFormat.format(message, (Object[]) args);
        }
        return message;
    }

}
