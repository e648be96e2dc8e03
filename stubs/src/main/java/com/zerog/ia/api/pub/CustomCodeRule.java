/*
 * Stand-in for the InstallAnywhere custom code rule base class; the host hands over the proxy.
 */
package com.zerog.ia.api.pub;

public abstract class CustomCodeRule {

    protected RuleProxy ruleProxy;

    public void setRuleProxy(RuleProxy ruleProxy) {
        this.ruleProxy = ruleProxy;
    }

    public abstract boolean evaluateRule();
}
