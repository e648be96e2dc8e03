/*
 * Fills the ActiveVOS installer variables ($AVOS.DB.*, $AVOS.B4P.URL$) from
 * conf/avos.install.properties under the install directory, but only those variables that are
 * still empty. install first points logging at the prerequisite log4j file, then loads the
 * properties and hands them to a Resolver. Some variables are copied straight from a property and
 * the rest are computed by a Callable. The database server and port are taken from the JDBC URL by
 * JdbcUrlParser, so they depend on $AVOS.DB.URL$ being resolved before them. If the file is
 * absent, only a warning is logged and no variable changes.
 */
package com.quanotro.ia.installprereqs;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Reads the ActiveVOS values from conf/avos.install.properties under the install directory
 * and sets the matching installer variables that are still empty.
 */

public class AVOSDataResolver extends CustomCodeAction {

    private static final Logger LOG = Logger.getLogger(AVOSDataResolver.class);

    @Override
    public void install(final InstallerProxy ip) throws InstallException {
        // $USER_INSTALL_DIR$ is the root for both the log4j configuration path and the ActiveVOS
        // properties path.
        String installDir = ip.substitute("$USER_INSTALL_DIR$");
        String prereqPropFile = installDir + PrereqConstants.fileSep + PrereqConstants.CONFIG_DIR + PrereqConstants.fileSep + PrereqConstants.LOG4J_PREREQ_PROP_FILE ;
        // Done before the first LOG call so that the debug output below goes through the
        // prerequisite logging configuration.
        PrereqValidation.setLoggerPropertyFile(prereqPropFile, LOG);

        LOG.debug("Resolving ActiveVOS installation data");
        String avosInstallPropsPath = installDir + "/conf/avos.install.properties";
        LOG.debug("File to resolve ActiveVOS data " + avosInstallPropsPath);
        File avosInstallProps = new File(avosInstallPropsPath);
        // With no file, nothing is resolved, so every $AVOS.*$ variable keeps whatever value it
        // already had.
        if (avosInstallProps.exists()) {
            Properties properties = PropertyUtil.loadProperties(avosInstallPropsPath);
            Resolver resolver = new Resolver(properties, ip);
            // Each resolve call leaves a variable alone when it already has a non-empty value, so
            // values the user entered earlier take precedence over the file.
            resolver.resolve("$AVOS.DB.TYPE$", "database.type");
            resolver.resolve("$AVOS.DB.USER$", "jdbc.database.username");
            resolver.resolve("$AVOS.DB.DBNAME$", "jdbc.database.name");
            // The schema name is not read from the file; when $AVOS.DB.SCHEMA_NAME$ is empty it
            // gets the constant AVOS.
            resolver.resolveByValue("$AVOS.DB.SCHEMA_NAME$", new Callable<String>() {

                @Override
                public String call() throws Exception {
                    return "AVOS";
                }
            });
            // Must run before the server and port callables, because those read $AVOS.DB.URL$ back
            // through ip.substitute and would otherwise see the still-empty variable.
            resolver.resolve("$AVOS.DB.URL$", "jdbc.database.url");
            resolver.resolve("$AVOS.B4P.URL$", "b4p.url");
            resolver.resolveByValue("$AVOS.DB.SERVER$", new Callable<String>() {

                @Override
                public String call() throws Exception {
                    // Reads the variable rather than the property, so a URL the user already set
                    // is parsed instead of the one in the file.
                    String jdbcUrl = ip.substitute("$AVOS.DB.URL$");
                    LOG.debug("AVOS jdbc url " + jdbcUrl);
                    JdbcUrlParser parser = new JdbcUrlParser(jdbcUrl);
                    return parser.getHost();
                }
            });
            resolver.resolveByValue("$AVOS.DB.PORT$", new Callable<String>() {

                @Override
                public String call() throws Exception {
                    String jdbcUrl = ip.substitute("$AVOS.DB.URL$");
                    LOG.debug("AVOS jdbc url " + jdbcUrl);
                    JdbcUrlParser parser = new JdbcUrlParser(jdbcUrl);
                    return parser.getPort();
                }
            });

        } else {
            LOG.warn("File " + avosInstallPropsPath + " does not exist ");
        }
    }


    @Override
    public void uninstall(UninstallerProxy uninstallerProxy) throws InstallException {

    }

    @Override
    public String getInstallStatusMessage() {
        return null;
    }

    @Override
    public String getUninstallStatusMessage() {
        return null;
    }

    /**
     * Holds the loaded properties and the installer proxy so each variable can be filled with one
     * call that names the variable and its source.
     */
    public static class Resolver {

        private Properties properties;
        private InstallerProxy ip;

        public Resolver(Properties properties, InstallerProxy ip) {
            this.properties = properties;
            this.ip = ip;
        }

        /**
         * Copies the named property into the variable when the variable substitutes to null or
         * empty. A property missing from the file gives null, and null is then what gets set.
         */
        public void resolve(String iaVariable, String property) {
            String value = ip.substitute(iaVariable);
            LOG.debug(iaVariable + "=" + value);
            if (value == null || value.isEmpty()) {
                String propertyValue = properties.getProperty(property);
                LOG.debug("Setting " + iaVariable + " with value [" + propertyValue + "]");
                ip.setVariable(iaVariable, propertyValue);
            }
        }

        /**
         * Same empty-check as resolve, but the value comes from the Callable, which is only
         * invoked when the variable is empty.
         */
        public void resolveByValue(String iaVariable, Callable<String> property) {
            String value = ip.substitute(iaVariable);
            LOG.debug(iaVariable + "=" + value);
            if (value == null || value.isEmpty()) {
                try {
                    String propertyValue = property.call();
                    LOG.debug("Setting " + iaVariable + " with value [" + propertyValue + "]");
                    ip.setVariable(iaVariable, propertyValue);
                } catch (Exception e) {
                    // A failing Callable is logged at debug level only and the variable is left
                    // unset, so install carries on with the next variable.
                    LOG.debug(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Pulls host and port out of Oracle thin, SQL Server and DB2 JDBC URLs with one regex. Any
     * other URL yields empty strings.
     */
    public static class JdbcUrlParser {

        private static Pattern hostAndPortPattern = Pattern.compile("(jdbc:oracle:thin:@|jdbc:sqlserver://|jdbc:db2://)([a-zA-Z0-9-.]+):(\\d+).*");
        private String url;

        public JdbcUrlParser(String url) {
            this.url = url;
        }

        public String getHost() {
            Matcher matcher = hostAndPortPattern.matcher(url);
            // When nothing matches, an empty string is returned instead of null, and
            // resolveByValue then sets the variable to that empty string.
            return matcher.find() ? matcher.group(2) : "";
        }

        public String getPort() {
            Matcher matcher = hostAndPortPattern.matcher(url);
            return matcher.find() ? matcher.group(3) : "";
        }
    }
}
