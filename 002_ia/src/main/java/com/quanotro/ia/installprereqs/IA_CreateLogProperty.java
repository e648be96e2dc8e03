/*
 * Writes two log4j property files into the config directory, one for prerequisite logging and one
 * for product version logging. Each sends debug-level output to its own rolling file in the log
 * directory. For resource kit installs both directories sit under the deploy directory inside the
 * install directory, otherwise directly under it. The prereq file's location matches the paths the
 * other actions pass to PrereqValidation.setLoggerPropertyFile.
 */
package com.quanotro.ia.installprereqs;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Writes the log4j property files used by the prerequisite
 * and version checks.
 */
public class IA_CreateLogProperty extends CustomCodeAction {

    private static Logger log = Logger.getLogger(IA_CreateLogProperty.class);
    /**
     * On non-Unix hosts every backslash becomes a forward slash, because properties-file parsing
     * treats a backslash as an escape; C:\inst\logs\a.log becomes C:/inst/logs/a.log.
     */
    private String changeSlash(String s){
        if(PrereqConstants.isUnix){
           return s; 
        }else{
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < s.length(); i++){
            char c = s.charAt(i);
            if(c == '\\'){
                sb.append('/');
            }else{
             sb.append(c);   
            }
        }
       return sb.toString(); 
      }
        
    }
    
    public IA_CreateLogProperty() {
        super();
    }

    /**
     * @see CustomCode
     */
    @Override
    public void install(InstallerProxy ip) {
        String installDir = ip.substitute("$USER_INSTALL_DIR$");
        String installType = ip.substitute("$SIP.INSTALL.TYPE$");
        String deployDir = "";
        // For a resource kit install into D:\app the config directory becomes D:\app\<deploy
        // dir>\<config dir>.
        if(installType.equals(PrereqConstants.RESOURCE_KIT_INSTALL_TYPE)){
            deployDir = PrereqConstants.fileSep + PrereqConstants.DEPLOY_DIR; 
        }
        File confDir = new File(installDir + deployDir  + PrereqConstants.fileSep + PrereqConstants.CONFIG_DIR);
        String sLogDir = installDir + deployDir + PrereqConstants.fileSep + PrereqConstants.LOG_DIR;
        String sLogFile = sLogDir + PrereqConstants.fileSep + PrereqConstants.PREREQ_LOG_FILE;
        // An IOException or SecurityException at any step ends the method with nothing logged or
        // reported, and if the first file fails the second is not written.
        try {
                // mkdirs creates missing parents too; its result is ignored, and a failure
                // surfaces as an IOException from the FileWriter.
                confDir.mkdirs();
                // The false flag overwrites any existing file rather than appending.
                FileWriter propFile = new FileWriter(confDir + PrereqConstants.fileSep + PrereqConstants.LOG4J_PREREQ_PROP_FILE, false);
                propFile.write("log4j.rootLogger=debug, file\n");
                propFile.write("log4j.appender.file=org.apache.log4j.RollingFileAppender\n");
                propFile.write("log4j.appender.file.File=" + changeSlash(sLogFile) + "\n");
                // The appender rolls at 10MB and keeps one backup.
                propFile.write("log4j.appender.file.MaxFileSize=10MB\n");
                propFile.write("log4j.appender.file.MaxBackupIndex=1\n");
                propFile.write("log4j.appender.file.layout=org.apache.log4j.PatternLayout\n");
                propFile.write("log4j.appender.file.layout.ConversionPattern=[%-5p] %F[%d]: %m%n\n");
                propFile.flush();
                propFile.close();


                
            // Version Log part, logFile changed
                File logDir = new File(sLogDir);
                // mkdir creates only the last level; its parent already exists because mkdirs
                // created the sibling config directory above.
                logDir.mkdir();
                String vLogFile = sLogDir + PrereqConstants.fileSep + PrereqConstants.PRODVER_LOG_FILE;
                propFile = new FileWriter(confDir + PrereqConstants.fileSep + PrereqConstants.LOG4J_PRODVER_PROP_FILE, false);
                propFile.write("log4j.rootLogger=debug, file\n");
                propFile.write("log4j.appender.file=org.apache.log4j.RollingFileAppender\n");
                propFile.write("log4j.appender.file.File=" + changeSlash(vLogFile) + "\n");
                propFile.write("log4j.appender.file.MaxFileSize=10MB\n");
                propFile.write("log4j.appender.file.MaxBackupIndex=1\n");
                propFile.write("log4j.appender.file.layout=org.apache.log4j.PatternLayout\n");
                propFile.write("log4j.appender.file.layout.ConversionPattern=[%-5p] %F[%d]: %m%n\n");
                propFile.flush();
                propFile.close();                
                    
        } catch (SecurityException e) {
            
        } catch (IOException e) {
            
        }
    }

    /**
     * @see CustomCode
     */
    @Override
    public void uninstall(UninstallerProxy up) {
     //nothing to do
    }

    /**
     * @see CustomCodeAction
     */
    @Override
    public String getInstallStatusMessage() {
        return ("Generating prerequisite log property file...");
    }

    /**
     * @see CustomCodeAction
     */
    @Override
    public String getUninstallStatusMessage()  {
        return ("Executing prereq log uninstall...");
    }

    
    
   
}
