package com.quanotro.ia.prodversion;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Custom Code for Software Version Check
 * 
 * Checks the install directory and the version information found there
 * before a full, patch or hot fix install, and sets the IA variables
 * that report errors and warnings about the install.
 * 
 * <p> <b>Syntax</b> <br>
 * <blockquote> This class should be placed as custom code
 * in a full installer, hub patch, or cleanse patch.
 * </blockquote>
 */
public class IA_VersionCheck extends CustomCodeAction 
  implements ProdVersionConstants
{
  private static final Logger LOG = Logger.getLogger(IA_VersionCheck.class);
  /**
   * These names are compared with equals against $SIP.INSTALL.TYPE$, so the value must match
   * exactly, unlike ProductVersion.getComponent, which matches by prefix.
   */
  private static final String HUB_SERVER_INSTALL             = "HUB_SERVER_INSTALL";
  private static final String CLEANSE_SERVER_INSTALL         = "CLEANSE_SERVER_INSTALL";
  private static final String QUANOTRO_SAMPLE_INSTALL        = "QUANOTRO_SAMPLE_INSTALL";
  private static final String QUANOTRO_IM_MICROSTRATEGY_INSTALL = "QUANOTRO_IM_MICROSTRATEGY_INSTALL";
  private static final String QUANOTRO_DATABASE_INSTALL        = "QUANOTRO_DATABASE_INSTALL";

  /**
   * Finds if a directory is empty.
   */
  private boolean isInstallDirEmpty(String installDir) {
    // Any exception here makes the directory count as empty. For example, dir.list() gives null
    // for a plain file or an I/O error, and the resulting exception is caught below.
    try {
      File dir = new File(installDir);
      
      System.out.println("installDir = " + installDir);
      
      // A missing directory counts as empty, so the caller treats the location as a fresh install.
      if(!dir.exists()) return true;
      
      String[] files = dir.list();
  
      return files.length == 0;
    } catch(Exception e) {
      LOG.warn("Found exception in reading "+ installDir +", but assuming that this directory is empty.");
      return true;
    }
    
  }
  
  
  /**
   * Finds if platform type is 64 bit
   */
  public boolean is64BitPlatform(String osname) 
  {
    // Starts at 64 bit and stays there when the command cannot be run or prints nothing.
    boolean platform64bit = true;
    Process pr;
    try {
      int exitValue=0;

      // osname is matched in lower case. On systems other than AIX and Linux, plain uname runs,
      // and only whether its first line contains 64 decides the result.
      String cmd = "uname";
      if (osname.contains("aix"))
          cmd = "/usr/bin/getconf KERNEL_BITMODE";
      else  if (osname.contains("linux"))
          cmd = "/bin/uname -m";

      System.out.println("command to run:" + cmd);
      pr = Runtime.getRuntime().exec(cmd);
      InputStream is = pr.getInputStream();    
      InputStreamReader isr = new InputStreamReader(is);
      BufferedReader br = new BufferedReader(isr);
    
      System.out.println("starting...");
      String str;
      // Only the first output line is read.
      if ((str = br.readLine()) != null)      {
    	    System.out.println(str);
    	    if (str.contains("64")){
    	    	  System.out.println("64 bit platform...");
      	      platform64bit = true;        	        	
      	    }
      	    else {
      		  System.out.println("32 bit platform...");
          		  platform64bit = false;	    	
      	    }    	    
      }
      // Output is read before waitFor, so the child is not left blocked on a full pipe.
      is.close();
    	
      System.out.println("Waiting starts.....");
      // An interrupt leaves exitValue at 0. The exit code is only logged and never changes the
      // returned value.
      try {
          pr.waitFor();
          exitValue = pr.exitValue();    	        
   	    } catch (InterruptedException e) {
             System.out.println(e);
             pr.destroy();
        }
 
   	  if(exitValue != 0) {
          System.out.println(cmd + " ran, but it failed .");
      } else {
          System.out.println(cmd + " ran successfully.");
      }
    } 
    catch (IOException e1) {
		    // An IOException from exec or reading keeps the default of true.
		    System.err.println(e1);
    }
    
    return platform64bit;
  }
  
  

  // the platform is always reported as 64 bit
  private void getPlatformInfo(InstallerProxy ip) 
  {
      ip.setVariable("SIP.IS_64BIT_PLATFORM", "true");
  }
    

  /**
   * The install method 
   */
  public void install(InstallerProxy ip)
  {
      // set platform info
      getPlatformInfo(ip);
      
    
  	  // initialize variables
    ip.setVariable("SIP.VERSION.MESSAGE", "Default message");
    // Defaults are written first so every return path leaves all flags defined. Later branches
    // only overwrite the ones they report.
    ip.setVariable("SIP.VERSION.TITLE_MESSAGE", "Title Message");
    ip.setVariable("IS.SIP.VERSION.ERROR", "false");
    ip.setVariable("IS.SIP.VERSION.WARNING", "false");
    ip.setVariable("IS.SIP.FULL.INSTALL", "true");

    // Get installation variables that are set previously. QUANOTRO_FORCED_PATCH_INSTALL may not be set.
    String forcedPatchInstallFlag = ip.substitute("$QUANOTRO_FORCED_PATCH_INSTALL$");
    // Any value other than true, case ignored, is taken as a patch or hot fix run.
    String isFullInstallerRunning = ip.substitute("$IS.SIP.FULL.INSTALLER.RUNNING$");
    // Messages are loaded before the forced-patch return. The same call repeats below with the
    // same locale.
    VersionMessageUtil.init(ip.substitute("$INSTALLER_LOCALE$"));
    
    // A forced patch install skips the version check.
    if (forcedPatchInstallFlag!=null && forcedPatchInstallFlag.equalsIgnoreCase("true")) {
      // A forced patch leaves ERROR and WARNING false and skips every check below.
      ip.setVariable("IS.SIP.FULL.INSTALL", "false");
      return;
    }
    
    LOG.debug("Custom code for software version check is being called...");
    
      
    // installation variables from IA
    String userInstallDir = ip.substitute("$USER_INSTALL_DIR$");
    String installType = ip.substitute("$SIP.INSTALL.TYPE$");
    
    LOG.debug("install type - " + installType);

    VersionMessageUtil.init(ip.substitute("$INSTALLER_LOCALE$"));
    
    // install directory path must not contain white spaces.
    if (userInstallDir.contains(" ")) {
      // This is checked before the directory is examined, so a path with a space fails even when
      // it is empty.
      ip.setVariable("SIP.VERSION.TITLE_MESSAGE", VersionMessageUtil.getMessage("SIP-01519"));
      
      ip.setVariable("SIP.VERSION.MESSAGE", VersionMessageUtil.getMessage("SIP-01515"));
      ip.setVariable("IS.SIP.VERSION.ERROR", "true");
      return;
    } 
    
    
    if (isInstallDirEmpty(userInstallDir)) {
    	LOG.debug(userInstallDir + " either doesn't exist, or it is empty.");
    	// A full installer may use an empty or missing directory. Patches and hot fixes need an
    	// existing install, so they fail below.
    	if (isFullInstallerRunning.equalsIgnoreCase("true")) return;
    	
    	String message = VersionMessageUtil.getMessage("SIP-01514", new Object [] {installType});
    	LOG.error(message);
    	ip.setVariable("SIP.VERSION.MESSAGE", message);
    	ip.setVariable("SIP.VERSION.TITLE_MESSAGE", VersionMessageUtil.getMessage("SIP-01520"));
    	ip.setVariable("IS.SIP.VERSION.ERROR", "true");
    	return;
    }
    
    
    // by now, the install directory exists and is not empty.
    String verInfoFileName = userInstallDir + fileSep + versionInfoDir + fileSep + versionInfoFile;  
    LOG.debug("Version file - " + verInfoFileName);
    // the existence of the version info file decides how the existing installation is checked.
    if(ProductVersion.doesFileExist(verInfoFileName)) {
      // A version info file means a versioned install is present, so the run is a patch or hot fix
      // whichever installer is running.
      LOG.debug("Now it is either patch or hot fix install...");
      
      ip.setVariable("IS.SIP.FULL.INSTALL", "false");
      
      // unknown installation type
      String [] component = ProductVersion.getComponent(installType);
      // getComponent matches by prefix. Null means no known prefix matched.
      if (component==null) {
        String message = VersionMessageUtil.getMessage("SIP-01505", new Object [] {installType});
        LOG.error(message);
        ip.setVariable("SIP.VERSION.MESSAGE", message);
        ip.setVariable("SIP.VERSION.TITLE_MESSAGE", message);
        ip.setVariable("IS.SIP.VERSION.ERROR", "true");
        return;
      }
      
      // The versions being installed come from buildNumber and sip.relname in the installer's
      // resource properties.
      Properties versionProp = ResourceProperties.getResourceProperties();
      String prodInternVer = versionProp.getProperty(INTERNAL_VERSION_PROPERTIES_NAME);
      String prodExternVer = versionProp.getProperty(EXTERNAL_VERSION_PROPERTIES_NAME);
     
      LOG.info("Internal Version Number - " + prodInternVer);
      LOG.info("External Product Name - " + prodExternVer);
      LOG.info("Version file - " + verInfoFileName);
      // component[0] is the internal name and component[1] the external name.
      LOG.info("Component internal name - " + component[0] + ", external name - " + component[1]);
      
      SoftwareVersion sv = new SoftwareVersion(verInfoFileName);
      
      // Null means the existing install accepts this version. Otherwise the returned text is shown
      // as the error.
      String errMsg = sv.compatibilityCheck(component, prodInternVer, prodExternVer);
     
      if(errMsg == null) {
        // no errors in compatibility check; a full installer only gets a warning
        if (isFullInstallerRunning.equalsIgnoreCase("true")) {
          ip.setVariable("SIP.VERSION.TITLE_MESSAGE", VersionMessageUtil.getMessage("SIP-01518"));
            
          ip.setVariable("SIP.VERSION.MESSAGE", VersionMessageUtil.getMessage("SIP-01506", new Object [] {userInstallDir}));
          ip.setVariable("IS.SIP.VERSION.WARNING", "true");
        }
        return;
      }
      else {
        // report errors if wrong patches
        ip.setVariable("SIP.VERSION.TITLE_MESSAGE", VersionMessageUtil.getMessage("SIP-01516"));
        ip.setVariable("SIP.VERSION.MESSAGE", errMsg);
        ip.setVariable("IS.SIP.VERSION.ERROR", "true");
        return;
      }
      
    } else {
      // Regardless of its installation type, each full installer shall have installed build.properties
      // and some .properties file depending on installation type.
      
      // check if build.properties exists.
      String buildPropertyFileName = userInstallDir + fileSep + "bin" + fileSep + "build.properties";
      // Without a version info file, a prior install is recognised by build.properties plus one
      // type-specific properties file.
      LOG.debug("Build properties file - " + buildPropertyFileName);
      boolean buildPropertyFileExist = ProductVersion.doesFileExist(buildPropertyFileName); 
            
      String installPropFileName;
      // Types are matched exactly here, so a name accepted by getComponent's prefix match can
      // still end in the unknown-type branch.
      if(installType.equals(HUB_SERVER_INSTALL)) {
        installPropFileName = userInstallDir + fileSep + "resources" + fileSep + "cmxserver.properties";
      }
      else if(installType.equals(CLEANSE_SERVER_INSTALL)) {
        installPropFileName = userInstallDir + fileSep + "resources" + fileSep + "cmxcleanse.properties";
      } 
      else if(installType.equals(QUANOTRO_IM_MICROSTRATEGY_INSTALL)) {
        installPropFileName = userInstallDir + fileSep + "conf" + fileSep + "im.properties";
      }
      else if(installType.equals(QUANOTRO_SAMPLE_INSTALL)) {
        installPropFileName = userInstallDir + fileSep + "resources" + fileSep + "sipsample.properties";
      }
      else if(installType.equals(QUANOTRO_DATABASE_INSTALL)) {
        // for a database install only build.properties is checked.
    	if (!buildPropertyFileExist) {
            // This error is raised even when a full installer is running. When build.properties
            // exists, IS.SIP.FULL.INSTALL stays true.
            ip.setVariable("SIP.VERSION.MESSAGE", VersionMessageUtil.getMessage("SIP-01513"));
            ip.setVariable("SIP.VERSION.TITLE_MESSAGE", VersionMessageUtil.getMessage("SIP-01517"));
            ip.setVariable("IS.SIP.VERSION.ERROR", "true");        	  
    	}
    	
    	return;
      }
      else
      {
        // unknown install type 	  
        ip.setVariable("IS.SIP.VERSION.ERROR", "true");
        // No title is set on this path, so the default title remains.
        ip.setVariable("SIP.VERSION.MESSAGE", VersionMessageUtil.getMessage("SIP-01502", new Object [] {installType}));
        return;
      }
      
      LOG.debug("Install properties file - " + installPropFileName);
      boolean installPropFileExist = ProductVersion.doesFileExist(installPropFileName); 
                  
      // cmx.appserver.type must hold a real app server type, not an unsubstituted
      // variable such as $CMX/APPSERVER/TYPE$.
      if(buildPropertyFileExist && installPropFileExist && isAppServerTypeSet(installPropFileName)){
        LOG.debug("Now it is either patch or hot fix install...");
        ip.setVariable("IS.SIP.FULL.INSTALL", "false");
        
        // A full installer over a recognised install only warns.
        if (isFullInstallerRunning.equalsIgnoreCase("true")) {
            ip.setVariable("SIP.VERSION.MESSAGE", VersionMessageUtil.getMessage("SIP-01507", new Object [] { userInstallDir }));
            ip.setVariable("SIP.VERSION.TITLE_MESSAGE", VersionMessageUtil.getMessage("SIP-01518"));
            ip.setVariable("IS.SIP.VERSION.WARNING", "true");
        }
        
        return;
      }
      else if(isFullInstallerRunning.equalsIgnoreCase("true")) {
        // A full installer over incomplete prior files only warns, and IS.SIP.FULL.INSTALL stays
        // true.
        ip.setVariable("SIP.VERSION.MESSAGE", VersionMessageUtil.getMessage("SIP-01503"));
        ip.setVariable("SIP.VERSION.TITLE_MESSAGE", VersionMessageUtil.getMessage("SIP-01504"));
        ip.setVariable("IS.SIP.VERSION.WARNING", "true");
        return;
      }
      else {
    	// A patch or hot fix over an incomplete prior install is an error.
    	ip.setVariable("SIP.VERSION.MESSAGE", VersionMessageUtil.getMessage("SIP-01513"));
        ip.setVariable("SIP.VERSION.TITLE_MESSAGE", VersionMessageUtil.getMessage("SIP-01517"));
        ip.setVariable("IS.SIP.VERSION.ERROR", "true");        	  
      }
      
    }
  }
  
  /**
   * Returns true only when cmx.appserver.type is present and holds no $. A file that exists but
   * cannot be loaded also counts as set.
   */
  private boolean isAppServerTypeSet(String instProperties) {
      // if install property file does not exists, it is not set to right
      if (!ProductVersion.doesFileExist(instProperties)) return false;
    
      Properties prop = new Properties();
      LOG.debug("trying to load properties file - " + instProperties);
      
      try (InputStream is = new FileInputStream(instProperties)) {
        prop.load(is);
      }
      catch(Exception e) {
        LOG.warn(e);
        LOG.warn("unable to load properties file - " + instProperties);
        // the file exists but cannot be read; treat it as set
        return true;
      }        
      
      String value = prop.getProperty("cmx.appserver.type");
      LOG.debug("value of cmx.appserver.type - " + value);
      // For example, appsrv passes, while $CMX/APPSERVER/TYPE$ or a missing key fails.
      if(value!=null && value.indexOf("$")<0)
        return true;
      else
        return false;        
  }

  /**
   * The uninstall method.  Do nothing.
   */
  public void uninstall(UninstallerProxy up)
  {
     
  }

  /**
   * Override this method to have a method message displayed for the install.
   */
  public String getInstallStatusMessage()
  {
    return "Executing install for Software Version Check custom code ...";
  }

  /**
   * Override this method to have a method message displayed for the uninstall.
   */
  public String getUninstallStatusMessage()
  {
    return "Executing uninstall for Software Version Check custom code ...";
  }
}
