/*
 * Stand-in WebLogic domain runtime service, listing the stand-in server runtimes.
 */
package stubs.wls;

import javax.management.ObjectName;

public class DomainRuntimeService implements DomainRuntimeServiceMBean {

    private final ObjectName[] serverRuntimes;

    public DomainRuntimeService(ObjectName[] serverRuntimes) {
        this.serverRuntimes = serverRuntimes;
    }

    @Override
    public ObjectName[] getServerRuntimes() {
        return serverRuntimes;
    }
}
