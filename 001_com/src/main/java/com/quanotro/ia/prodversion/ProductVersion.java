/*
 * Keeps a list of component version records and offers lookups, updates and a printable table over
 * them, plus static helpers shared by the install checks. Each record is a Hashtable keyed by the
 * ProdVersionConstants names. addVersionStatus creates a record when an installing status arrives,
 * and later calls for the same component and version update it. getShortReleaseInfo reads its
 * column labels and status text from the iaCustomBundle resource bundle through getString, so a
 * missing key prints as empty instead of failing.
 */
package com.quanotro.ia.prodversion;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Abstract class which has several convenience methods for Product Version read and write.
 */
public abstract class ProductVersion implements ProdVersionConstants {


	private static Logger log = Logger.getLogger(ProductVersion.class);
	/**
	 * Loaded when the class is initialized; ResourceBundle.getBundle throws
	 * MissingResourceException if no iaCustomBundle is found, and the class then fails to
	 * initialize.
	 */
	static ResourceBundle resource = ResourceBundle.getBundle("iaCustomBundle");
	/**
	 * Stays null until addVersionStatus or a subclass fills it; every lookup and print method
	 * treats null as an empty list.
	 */
	protected Vector versionList;

	// No public constructor since instantiating the abstract class has no useful use
	ProductVersion() {    
	}

	// search component 
	public Hashtable searchComponentName(String ci) {
		if(versionList == null) return null;

		for(int i=0; i<versionList.size(); ++i) {
			Hashtable htable = (Hashtable)versionList.get(i);
			// A linear scan returns the first record whose internal name equals ci, so a later
			// version of the same component is not reached.
			if(htable.get(INTERNAL_NAME).equals(ci)) return htable;
		}
		return null;
	}

	// search component by version
	public Hashtable searchVersion(String iv) {
		if(versionList == null) return null;

		for(int i=0; i<versionList.size(); ++i) {
			Hashtable htable = (Hashtable)versionList.get(i);
			if(htable.get(INTERNAL_VERSION).equals(iv)) return htable;
		}
		return null;
	}

	// search component by component name and version
	public Hashtable searchComponentVersion(String ci, String iv) {
		if(versionList == null) return null;

		for(int i=0; i<versionList.size(); ++i) {
			Hashtable htable = (Hashtable)versionList.get(i);
			// Both keys must match. For example, ("A","7") finds the record for version 7 but not
			// the record ("A","8").
			if(htable.get(INTERNAL_NAME).equals(ci) && htable.get(INTERNAL_VERSION).equals(iv)) return htable;	  
		}
		return null;
	}


	// if component name and version matches, change its status,  
	// otherwise append a new record to the Vector
	protected void addVersionStatus(String ci, String cx, String iv, String xv, Date now, String status) {

		if(versionList == null) {
			versionList = new Vector();
		}
		// Example: an installing call for ("A","7") adds a record with a start time. A following
		// installed call for ("A","7") finds that same record and adds an end time, keeping the
		// start time.
		Hashtable htable = searchComponentVersion(ci,iv);
		if(htable==null) {
			// The record is still created after the error is logged, so it will carry an end time
			// but no start time.
			if(!status.equals(INSTALLING_STATUS)) log.error("Internal Error: in status " + status + " a record for component " + ci 
					+ ", version " + iv + " should already have been there.");

			htable = new Hashtable();
			versionList.add(htable);

			htable.put(INTERNAL_NAME, ci);
			htable.put(INTERNAL_VERSION, iv);
		}

		// External name, external version and status are overwritten on every call, whether the
		// record is new or found.
		htable.put(EXTERNAL_NAME, cx);
		htable.put(EXTERNAL_VERSION, xv);
		htable.put(INSTALL_STATUS, status);

		if(status.equals(INSTALLING_STATUS))
			htable.put(START_INSTALL_TIME, now);
		else
			htable.put(END_INSTALL_TIME, now);

	}


	// For debugging purpose.
	public void printVersionInfo() {
		if(versionList == null) return;

		log.debug("Version list ...");
		for(int i=0; i<versionList.size(); ++i) {
			Hashtable htable = (Hashtable)versionList.get(i);

			log.debug("  Component version...");
			log.debug("    internal name - " + htable.get(INTERNAL_NAME));
			log.debug("    external name - " + htable.get(EXTERNAL_NAME));
			log.debug("    internal version - " + htable.get(INTERNAL_VERSION));
			log.debug("    external version - " + htable.get(EXTERNAL_VERSION));
			log.debug("    start install date - " + htable.get(START_INSTALL_TIME));
			log.debug("    end install date - " + htable.get(END_INSTALL_TIME));
			log.debug("    install status - " + htable.get(INSTALL_STATUS));
		}  	  
	}
	
	  public static final String [] getComponent(String installType) {
		    // Prefixes are tested in this order and the first match wins. HUB_SERVER_INSTALL gives
		    // CompHubServer, CMX_ORS_X gives CompCmxORS, and an unmatched type gives null, which
		    // IA_VersionCheck reports as an unknown install type.
		    if(installType.startsWith("HUB_SERVER"))
		      return CompHubServer;
		    else if (installType.startsWith("CLEANSE_SERVER"))
		      return CompCleanseServer;
		    else if (installType.startsWith("QUANOTRO_SAMPLE"))
		      return CompSample;
		    else if (installType.startsWith("QUANOTRO_DATABASE"))
			  return CompDatabase;
		    else if (installType.startsWith("QUANOTRO_IM_MICROSTRATEGY"))
		      return CompImMicrostrategy;
		    else if (installType.startsWith("CMX_SYSTEM"))
		      return CompCmxSystem;
		    else if (installType.startsWith("CMX_ORS"))
		      return CompCmxORS;
		    else
		      return null;    
	  }
	
	  /**
	   * Write time information as well.
	   *
	   */
	  public void printShortReleaseInfo() {
	    System.out.println(getShortReleaseInfo());
	 }
	  
	  public String getShortReleaseInfo() {
		    
		    // Convert nulls into empty strings
		    String title = formatNullAsEmpty(ProductVersion.getString("title"));
		    // A label key missing from the bundle makes getString log a warning and return null,
		    // which is turned into an empty string here.
		    String compName = formatNullAsEmpty(ProductVersion.getString("component.name"));
		    String relName = formatNullAsEmpty(ProductVersion.getString("release.name"));
		    String start = formatNullAsEmpty(ProductVersion.getString("start.install.timestamp"));
		    String end = formatNullAsEmpty(ProductVersion.getString("end.install.timestamp"));
		    String status = formatNullAsEmpty(ProductVersion.getString("install.status"));

		    // %65s right-justifies the title in 65 columns, and each %-Ns left-justifies in N
		    // columns. For example, "Component" (9 characters) gets 10 trailing spaces under
		    // %-19s, and longer text is not cut.
		    title = ProductVersion.format("%65s", title);
		    compName = ProductVersion.format("%-19s", compName);
		    relName = ProductVersion.format("%-15s", relName);
		    start = ProductVersion.format("%-24s", start);
		    end = ProductVersion.format("%-24s", end);
		    status = ProductVersion.format("%-14s", status);

		    StringBuffer buffer = new StringBuffer();
		    
		    buffer.append("\n" + title + "\n");
		    buffer.append("                                    -----------------------------\n");
		    buffer.append(compName + "|" + relName + "|" + start + "|" + end + "|" + status + "\n");
		    buffer.append("-------------------------------------------------------------------------------------------------------------------\n");

		    if(versionList == null) return buffer.toString();

		    for(int i=0; i<versionList.size(); ++i) {
		      Hashtable htable = (Hashtable)versionList.get(i);
		      
		      buffer.append(htable.get(EXTERNAL_NAME) + "       |");
		      buffer.append(htable.get(EXTERNAL_VERSION) + "      |");
		      
		      String sdateStr = formatTime(htable.get(START_INSTALL_TIME));
		      String edateStr = formatTime(htable.get(END_INSTALL_TIME));
		      buffer.append(sdateStr + "    |");
		      buffer.append(edateStr + "  |");
		      // The stored status is itself used as a bundle key, so the localized label is
		      // printed, and a status with no bundle entry prints as empty.
		      buffer.append(ProductVersion.formatNullAsEmpty(ProductVersion.getString((String)htable.get(INSTALL_STATUS))) + "\n");
		    }
		    
		    return buffer.toString();
	  }
	  
	  
	  public List getVersionInfo() {
	    return versionList;
	  }
	  
	  public static final boolean doesFileExist(String f)
	  {
	      try
	      {
	          File file = new File(f);
	          // isFile is false both for directories and for missing paths, so a directory path
	          // returns false.
	          if (file.isFile() && file.exists())
	          {
	              return true;
	          }
	          else
	          {
	            return false;
	          }
	      }
	      catch(Exception e)
	      {
	          // A null path makes the File constructor throw, which lands here and returns false.
	          return false;
	      }


	  }	  

	  static void setLoggerPropertyFile(String log4jPropertyFile, Logger log) {
	    // A null file or logger makes this a no-op.
	    if(log4jPropertyFile==null || log==null) return;
	    
	    new PropertyConfigurator().doConfigure(log4jPropertyFile, log.getLoggerRepository());
	  }

	  
	  static String format(String format, String s) {
		  // A new Formatter is used for each call and closed afterwards. For example,
		  // format("%-5s", "ab") returns "ab" followed by three spaces.
		  Formatter f = new Formatter(); 
		   s = f.format(format, s).toString(); 
	       f.close(); 
	       return s;
	  }
	  
	  // A Date is formatted, text (as the database gives it) prints as it is, a missing time as empty.
	  static String formatTime(Object time) {
		  // A Date uses the default locale's medium date-time style.
		  if (time instanceof Date) return DateFormat.getDateTimeInstance().format((Date) time);
		  return time == null ? "" : time.toString();
	  }

	  static String formatNullAsEmpty(String s) {
		  return s==null ? "" : s;
	  }
	  
	  
	  static String getString(String key) {
		  String val = null;
		  
		  try {
		    // A missing key throws MissingResourceException, which is caught so that the caller
		    // gets null.
		    val = resource.getString(key);
		  }
		  catch (Exception e) {
		    log.warn("Cannot find a property for " + key + " key");
		  }
		  
		  return val;  
	  }
}
