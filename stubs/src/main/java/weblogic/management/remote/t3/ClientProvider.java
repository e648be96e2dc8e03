/*
 * Stand-in for WebLogic's t3 JMX client provider, which JMX finds through the provider package
 * weblogic.management.remote. It connects to the stand-in WebLogic server (stubs.wls) over RMI,
 * passing java.naming.security.principal and credentials as the JMX credentials.
 */
package weblogic.management.remote.t3;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;

public class ClientProvider implements JMXConnectorProvider {

    @Override
    public JMXConnector newJMXConnector(JMXServiceURL url, Map<String, ?> environment) throws IOException {
        if (!"t3".equals(url.getProtocol())) {
            throw new MalformedURLException("Not a t3 URL: " + url);
        }
        Map<String, Object> env = new HashMap<>();
        env.put(JMXConnector.CREDENTIALS, new String[] {
            (String) environment.get("java.naming.security.principal"),
            (String) environment.get("java.naming.security.credentials")});
        JMXServiceURL rmi = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + url.getHost() + ":" + url.getPort()
                + url.getURLPath().substring("/jndi".length()));
        return JMXConnectorFactory.newJMXConnector(rmi, env);
    }
}
