/*
 * Stand-in for WebLogic's domain runtime service MBean: the server runtimes of the domain.
 */
package stubs.wls;

import javax.management.ObjectName;

public interface DomainRuntimeServiceMBean {

    ObjectName[] getServerRuntimes();
}
