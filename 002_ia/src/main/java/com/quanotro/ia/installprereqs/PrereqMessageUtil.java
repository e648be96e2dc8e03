package com.quanotro.ia.installprereqs;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * This class is used for get message from ResourceBundle. ResourceBundle used in
 * java.util.ResourceBundle. Now using builtin ResourceBundle.
 * 
 */
public class PrereqMessageUtil {

    private static String resourceFile = "resources.sip_errorcode";
    private static ResourceBundle rs;

    //static code initialize
    static {
        // Loaded once for the default locale. If the bundle is missing, class initialization
        // fails, and every InstallPrereqException constructor that calls getMessage fails with it.
        rs = ResourceBundle.getBundle(resourceFile, Locale.getDefault());
    }

    /**
     * Get error message from property file based on message code passed.
     * @param key String
     * @return String retrieved error message
     */
    public static String getMessage(String key) {

        try {

            return (key + ": " + rs.getString(key));

        } catch (MissingResourceException e) {

            // SIP-01001 must exist in the bundle, because this fallback calls back into
            // getMessage.
            return (getMessage("SIP-01001", new Object[] {key}));

        }

    }

    /**
     * This method will format error message based on message code and Object variable.
     * i.e:   FILE_READ_ERROR: can not read {1} file. Get FILE_READ_ERROR message and fill the {1}
     * @param key Error code
     * @param args Variable args
     * @return formatted error message
     */
    public static String getMessage(String key, Object args) {

        String message = getMessage(key);

        // Single quotes are doubled so MessageFormat prints them literally instead of treating
        // them as quoting. For example, "can't read {0}" keeps its apostrophe and still fills {0}.
        message = message.replace("'", "''"); //$NON-NLS-1$ //$NON-NLS-2$

        // A non-null args must be an Object[], or the cast below throws ClassCastException.
        if (args==null) {
            message = MessageFormat.format(message, args);
        } else {
            message = MessageFormat.format(message, (Object[]) args);
        }

        return message;

    }


}
