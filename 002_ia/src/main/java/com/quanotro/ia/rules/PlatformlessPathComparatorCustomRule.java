/*
 * Installer rule that is true when the two path variables match after every backslash is turned
 * into a forward slash, ignoring case.
 */
package com.quanotro.ia.rules;

import com.zerog.ia.api.pub.CustomCodeRule;

/**
 * Custom rule to compare 2 paths that are backslash or forward slash agnostic
 */
public class PlatformlessPathComparatorCustomRule extends CustomCodeRule {

	private static final String PATH1_TO_COMPARE_VAR_NAME = "$PLATFORM_AGNOSTIC_PATH_COMPARATOR_1$";
	private static final String PATH2_TO_COMPARE_VAR_NAME = "$PLATFORM_AGNOSTIC_PATH_COMPARATOR_2$";
	
	@Override
	public boolean evaluateRule() {
		String path1 = (String) this.ruleProxy.getVariable(PATH1_TO_COMPARE_VAR_NAME);
		String path2 = (String) this.ruleProxy.getVariable(PATH2_TO_COMPARE_VAR_NAME);
		
		// A missing variable counts as an empty path, so two unset variables compare equal.
		if(path1 != null) {
			path1 = path1.replace("\\", "/");
		} else path1 = "";
		
		if(path2 != null) {
			path2 = path2.replace("\\", "/");
		} else path2 = "";
		
		// For example, "C:\Temp" and "c:/temp" match.
		return path1.equalsIgnoreCase(path2);
	}

}
