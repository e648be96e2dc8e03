/*
 * Builds the version file path from $USER_INSTALL_DIR$ and the shared constants, then reads the
 * external version element from that XML file. It cuts the version down to its leading numeric
 * part, and splits both it and $VERSION_TO_COMPARE$ at dots. It then hands both arrays to
 * compareVersions, whose result becomes the rule's answer.
 */
package com.quanotro.ia.prodversion.rule;

import com.delos.util.XmlUtil;
import com.quanotro.ia.prodversion.IA_SoftwareVersionInstall;
import com.quanotro.ia.prodversion.ProdVersionConstants;
import com.zerog.ia.api.pub.CustomCodeRule;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

// This rule will determine if the version in $VERSION_TO_COMPARE$ is higher than the external version
// currently in the install location, $USER_INSTALL_DIR$\conf\versionInfo.xml file
//
public class IsCurrentMajorVersionHigher extends CustomCodeRule implements ProdVersionConstants {
	private static Logger   log = Logger.getLogger(IA_SoftwareVersionInstall.class);
	private static final String VERSION_TO_COMPARE = "$VERSION_TO_COMPARE$";
	
	public IsCurrentMajorVersionHigher()	{
	}


	/**
	 * Returns false when the variable is unset, the file is missing, parsing fails or the element
	 * text is empty. Parse errors are logged, not thrown.
	 */
	public boolean evaluateRule() {
		boolean retVal = false;
		// calculate current version loc from u/x - $USER_INSTALL_DIR$/conf/

		String compareToVersion = (String) ruleProxy.getVariable(VERSION_TO_COMPARE);
		log.info("Version to compare ($VERSION_TO_COMPARE$) :"+compareToVersion);
		if (compareToVersion != null) {
			String versionFile = ruleProxy.substitute("$USER_INSTALL_DIR$") + fileSep + versionInfoDir + fileSep + versionInfoFile;
			
			File versionXML = new File(versionFile);
			if (versionXML.exists())	{
				String existingVer = null;
				// XmlUtil.parseXml(File) throws IOException, SAXException, ParserConfigurationException
				try {
					Document doc=XmlUtil.parseXml(versionXML);
					existingVer = XmlUtil.getChildElementText(doc.getDocumentElement(),EXTERNAL_VERSION);
					log.info("Existing version:"+existingVer);
                    existingVer = discardLetters(existingVer);
				} catch (IOException | SAXException | ParserConfigurationException e) {
					log.error(String.format("Could not retrive external version from %s", versionInfoFile), e);
				}
				// existingVer stays null after a parse failure, and it becomes empty when the
				// element text begins with a non-digit.
				if (existingVer!=null && !existingVer.isEmpty()) {
					String[] compareToVerArr = compareToVersion.split("\\.");
					String[] existingVerArr = existingVer.split("\\.");
					retVal = compareVersions(compareToVerArr, existingVerArr);
				}
			} else {
				log.info("Could not find version file:"+versionFile);
			}                                    
		}
		
		log.info("Rule returned " + retVal);
		return retVal;
	}


	/**
	 * Trims the text, then keeps the leading run of digits and dots: "5.2.1 SP3" becomes "5.2.1",
	 * and "v5" becomes empty. Null is returned unchanged.
	 */
	public static String discardLetters(String prodExternalVer) {
        if (prodExternalVer != null) {
            prodExternalVer = prodExternalVer.trim();
			for (int i=0; i<prodExternalVer.length(); i++) {
                if (Character.isDigit(prodExternalVer.charAt(i)) || '.' == prodExternalVer.charAt(i)) {
                } else { //this is neither a digit nor a dot so remove all the rest of the string
                    return (prodExternalVer.substring(0,i));
                }
            }
        }
        return (prodExternalVer);
    }

	/**
	 * Compares integer fields up to the shorter length. If all shared fields match, the longer
	 * array counts as higher, so 5.2.1 against 5.2 gives true and 5.2 against 5.2.1 gives false.
	 * Numbers are compared as values, so 5.10 is higher than 5.9.
	 */
	public static boolean compareVersions(String[] compareToVerArr, String[] existingVerArr) {
		for (int i=0; i<compareToVerArr.length && i<existingVerArr.length; i++) {
			int compareTo = Integer.parseInt(compareToVerArr[i].trim());
			int externalVer = Integer.parseInt(existingVerArr[i].trim());
			
			if (compareTo > externalVer) {
				return true;
			} else if (compareTo < externalVer) {
				return false;
			}
			//else do nothing for this loop
		}
		// Equal arrays fall through to false, because the rule asks for a strictly higher version.
		if (compareToVerArr.length < existingVerArr.length) {
			return false;
		} else if (compareToVerArr.length > existingVerArr.length) {
			return true;
		}
		// exactly the equals
		return false;
	}

}
