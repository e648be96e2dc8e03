/*
 * Stand-in WebLogic server: serves the domain runtime MBean server over JMX (RMI) on one port of
 * this machine, for the stand-in t3 client provider, and checks the user and password.
 * Usage: java -cp "lib/*" stubs.wls.StandInWebLogicServer port=7001 user=weblogic password=welcome1
 *        servers=AdminServer,ManagedServer1 "version=WebLogic Server 12.2.1.4.0 Thu Sep 12 04:04:29 GMT 2019"
 */
package stubs.wls;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXPrincipal;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.security.auth.Subject;

/**
 * Starts an RMI registry and a JMX RMI connector server, both bound to the loopback address on one
 * port, serving a fresh MBean server that holds one ServerRuntime MBean per listed server name and
 * a DomainRuntimeService listing their object names; a login succeeds only when the credentials
 * equal the given user and password, and stop() closes the connector and unexports the registry.
 */
public class StandInWebLogicServer {

    private final Registry registry;
    private final JMXConnectorServer connectorServer;

    public static void main(String[] args) throws Exception {
        Map<String, String> settings = new HashMap<>(Map.of("port", "7001", "user", "weblogic", "password", "welcome1",
                "servers", "AdminServer", "version", "WebLogic Server 12.2.1.4.0 Thu Sep 12 04:04:29 GMT 2019"));
        for (String arg : args) {
            settings.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        }
        new StandInWebLogicServer(Integer.parseInt(settings.get("port")), settings.get("user"), settings.get("password"),
                settings.get("servers").split(","), settings.get("version"));
        System.out.println("Stand-in WebLogic server listening on localhost:" + settings.get("port"));
    }

    public StandInWebLogicServer(int port, String user, String password, String[] servers, String version)
            throws IOException, JMException {
        System.setProperty("java.rmi.server.hostname", "localhost");
        RMIServerSocketFactory loopback = p -> new ServerSocket(p, 50, InetAddress.getLoopbackAddress());
        registry = LocateRegistry.createRegistry(port, null, loopback);

        MBeanServer mbeans = MBeanServerFactory.newMBeanServer();
        ObjectName[] runtimes = new ObjectName[servers.length];
        for (int i = 0; i < servers.length; i++) {
            runtimes[i] = new ObjectName("com.bea:Name=" + servers[i] + ",Type=ServerRuntime");
            mbeans.registerMBean(new ServerRuntime(servers[i], version), runtimes[i]);
        }
        mbeans.registerMBean(new DomainRuntimeService(runtimes), new ObjectName("com.bea:Name=DomainRuntimeService,"
                + "Type=weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean"));

        Map<String, Object> env = new HashMap<>();
        env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopback);
        env.put(JMXConnectorServer.AUTHENTICATOR, (JMXAuthenticator) credentials -> {
            String[] given = credentials instanceof String[] ? (String[]) credentials : new String[2];
            if (!Arrays.equals(given, new String[] {user, password})) {
                throw new SecurityException("User " + given[0] + " failed to be authenticated.");
            }
            return new Subject(true, java.util.Set.of(new JMXPrincipal(user)), java.util.Set.of(), java.util.Set.of());
        });
        connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(
                "service:jmx:rmi:///jndi/rmi://localhost:" + port + "/weblogic.management.mbeanservers.domainruntime"), env, mbeans);
        connectorServer.start();
    }

    public void stop() throws IOException {
        connectorServer.stop();
        UnicastRemoteObject.unexportObject(registry, true);
    }
}
