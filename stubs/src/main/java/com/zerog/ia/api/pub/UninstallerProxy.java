/*
 * Stand-in for the InstallAnywhere uninstaller proxy; the custom code never calls it.
 */
package com.zerog.ia.api.pub;

public class UninstallerProxy extends InstallerProxy {
}
