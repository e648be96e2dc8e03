/*
 * Stand-in for the proxy InstallAnywhere hands to a custom code rule; it shares the installer
 * variables of InstallerProxy.
 */
package com.zerog.ia.api.pub;

public class RuleProxy extends InstallerProxy {
}
