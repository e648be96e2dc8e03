/*
 * Installer action that reads a localized text file from the project directory into the
 * $FILE_CONTENT_HOLDER$ variable. install takes the base file name and the locale from installer
 * variables and builds the locale-specific name with localizedFileName. When that resource is
 * absent it falls back to the English file, then reads the result with readFile. The status
 * messages come from a resource bundle.
 */
package com.quanotro.ia.reader;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/** 
 * Custom action to load a file into memory as a property. Supports text files stored
 * with different locales.
 */
public class TxtFileReader extends CustomCodeAction {

	/**
	 * Name of the variable this action needs to read into
	 */
	private static final String VARIABLE_NAME_TO_READ_INTO = "$FILE_CONTENT_HOLDER$";	
			
	private static final Logger logger = Logger.getLogger(TxtFileReader.class);
	/**
	 * The bundle is loaded once when the class initializes, so a missing bundle makes class
	 * loading fail.
	 */
	private static ResourceBundle resource =ResourceBundle.getBundle("resources/installprereqs");
	
	private static final String EXTENSION = "txt";
	
    public void install(InstallerProxy ip) throws InstallException {
    	try {
    		String installerLocale = ip.substitute("$INSTALLER_LOCALE$");
    		String fileNameToRead = ip.substitute("$FILE_TO_READ_WITHOUT_EXTENSION$");
			logger.info("File name to read into variable " + fileNameToRead);
									
			// For base "license" and locale "fr" this gives "license_fr.txt"; for "en" it gives
			// "license.txt".
			String fileWithExtension = localizedFileName(fileNameToRead, installerLocale);		
			// Resolve the file relative to the project directory
			fileWithExtension = "$IA_PROJECT_DIR$\\" + fileWithExtension;
			logger.info("File name with extension to read into variable " + fileWithExtension);
			
			URL filenameURL = ip.getResource(fileWithExtension);
			// Filename URL may be null if we dont have i18n file.  In this case read the English file.
			if (filenameURL == null && !("en".equals(installerLocale))) {
				fileWithExtension = localizedFileName(fileNameToRead, "en");
				fileWithExtension = "$IA_PROJECT_DIR$\\" + fileWithExtension;
				logger.info(String.format("Could not find file with locale %s, trying to find English file: %s", installerLocale, fileWithExtension));
				filenameURL  = ip.getResource(fileWithExtension);
			}
								
			logger.info("File name URL to read " + filenameURL);
			// A null URL yields an empty string, so the variable is still set, to "", when no file
			// was found.
			String fileInString = readFile(filenameURL);
			ip.setVariable(VARIABLE_NAME_TO_READ_INTO, fileInString);			
		} catch (IOException e) {		
			logger.error(e);
		}
    }


    private String readFile(URL filenameURL) throws IOException   {    	    	
		StringBuilder out = new StringBuilder();
		if (filenameURL != null) {
			InputStream is = filenameURL.openStream();
			// The text files are UTF-8, whatever the platform default charset.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
			
			String line;
			while ((line = reader.readLine()) != null) {
				// Each line is rejoined with "\n", so CRLF files come out with LF endings, and a
				// non-empty result always ends with a newline.
				out.append(line + "\n");
			}
			reader.close();  
		}
     return out.toString();   
   }
 
    
    
   private static String localizedFileName(String fileNameToRead, String installerLocale)
   {	
	   String fileName;
	   if ( installerLocale.equals("en")) {
		   fileName = fileNameToRead;
	   } else {
		   fileName = fileNameToRead + "_" + installerLocale;
	   }
	   return fileName + "." + EXTENSION;
   }
	    
    
    public String getInstallStatusMessage() {
        return resource.getString("FileReader.install.message");
    }

    public String getUninstallStatusMessage() {
        return resource.getString("FileReader.uninstall.message");
    }

	/**
	 * There is nothing to undo, because the install step only sets an installer variable.
	 */
	@Override
	public void uninstall(UninstallerProxy uninstallerProxy)
			throws InstallException {
		
	}
}
