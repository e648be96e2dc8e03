/*
 * Stand-in WebLogic server runtime: one configured server of the stand-in domain.
 */
package stubs.wls;

public class ServerRuntime implements ServerRuntimeMBean {

    private final String name;
    private final String version;

    public ServerRuntime(String name, String version) {
        this.name = name;
        this.version = version;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getState() {
        return "RUNNING";
    }

    @Override
    public String getWeblogicVersion() {
        return version;
    }
}
