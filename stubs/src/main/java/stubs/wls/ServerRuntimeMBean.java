/*
 * Stand-in for a WebLogic server runtime MBean: the attributes the installer reads.
 */
package stubs.wls;

public interface ServerRuntimeMBean {

    String getName();

    String getState();

    String getWeblogicVersion();
}
