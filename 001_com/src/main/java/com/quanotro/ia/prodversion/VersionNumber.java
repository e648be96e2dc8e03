/*
 * Parses a dotted version string into seven integer fields and orders versions field by field; the
 * constructor fills the array that compare, compareHotFix and isHotFix read.
 */
package com.quanotro.ia.prodversion;

import org.apache.log4j.Logger;

public class VersionNumber {

	private static Logger   log = Logger.getLogger(VersionNumber.class);
	
	private static final int versionParts = 7;
	
	private static final int HOTFIX_NUMBER = 5;
	
    private String verStr;

    private int[] verElements;

    /**
     * Splits at each dot from the left, and unset fields stay 0, so "1.2.3" becomes 1,2,3,0,0,0,0.
     * More than seven fields overflow the array, and a non-numeric field throws
     * NumberFormatException.
     */
    VersionNumber(String s) {
        verStr = s;
        verElements = new int[versionParts];
        int no = 0;
        int i;
        while ((i = s.indexOf(".")) != -1) {
            verElements[no++] = Integer.parseInt(s.substring(0, i));
            s = s.substring(i + 1);
        }
        verElements[no] = Integer.parseInt(s);
    }

    public void print() {
    	System.out.println("    version - " + verStr);
    	for (int i = 0; i < versionParts; i++) {
    		System.out.println("        " + verElements[i]);
    	}
    }
    
    public String toString() {
        return verStr;
    }
    
    /**
     * Returns 1, -1 or 0 from the first field that differs, so "1.2" equals "1.2.0".
     */
    public int compare(VersionNumber v) {
        for(int i = 0; i < versionParts; i++) {
            if (verElements[i] > v.verElements[i]) {
                return 1;
            }
            if (verElements[i] < v.verElements[i]) {
                return -1;
            }
        }
        return 0;
    }
    
    /**
     * True when the sixth field's last two digits are non-zero: 1203 gives 3 and true, while 1200
     * gives false.
     */
    public boolean isHotFix() {
    	if ((verElements[HOTFIX_NUMBER] % 100) > 0)
    		return true;

    	return false;
    }

    /**
     * Checks only the first five fields, so versions that differ only in the sixth or seventh
     * field compare as 0.
     */
    public int compareHotFix(VersionNumber v) {
        for(int i = 0; i < HOTFIX_NUMBER; i++) {
            if (verElements[i] > v.verElements[i]) {
                return 1;
            }
            if (verElements[i] < v.verElements[i]) {
                return -1;
            }
        }
        return 0;
    }
    
    public static void main(String[] argv) {
        VersionNumber v1 = new VersionNumber(argv[0]);
        VersionNumber v2 = new VersionNumber(argv[1]);
        v1.print();
        v2.print();
        int comp = v1.compare(v2);
        System.out.println("Compare between " + argv[0] + " and " + argv[1] + " is " + comp);
    }

}
