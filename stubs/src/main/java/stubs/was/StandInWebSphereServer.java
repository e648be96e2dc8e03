/*
 * Stand-in WebSphere application server: listens on its SOAP and RMI ports on this machine and
 * lays a stand-in WAS_HOME whose bin/wsadmin.sh, serverStatus.sh and versionInfo.sh (WasCommand)
 * answer from this running server. Security is on when a user is given.
 * Usage: java -cp "lib/*" stubs.was.StandInWebSphereServer home=standin-was soap=8880 rmi=2809
 *        server=server1 node=node01 profile=AppSrv01 [user=wasadmin password=secret] version=9.0.5.14
 */
package stubs.was;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class StandInWebSphereServer {

    private final Map<String, String> settings;
    private final ServerSocket[] sockets = new ServerSocket[2];

    public static void main(String[] args) throws IOException {
        Map<String, String> settings = new HashMap<>();
        for (String arg : args) {
            settings.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        }
        new StandInWebSphereServer(settings);
        System.out.println("Stand-in WebSphere server listening on localhost:"
                + settings.get("soap") + " (SOAP) and " + settings.get("rmi") + " (RMI)");
    }

    public StandInWebSphereServer(Map<String, String> given) throws IOException {
        settings = new HashMap<>(Map.of("home", "standin-was", "soap", "8880", "rmi", "2809", "server", "server1",
                "node", "node01", "profile", "AppSrv01", "version", "9.0.5.14"));
        settings.putAll(given);
        File bin = new File(settings.get("home"), "bin");
        bin.mkdirs();
        for (String tool : new String[] {"wsadmin", "serverStatus", "versionInfo"}) {
            File script = new File(bin, tool + ".sh");
            Files.writeString(script.toPath(), "#!/bin/sh\n# Stand-in WebSphere " + tool + ", answered by the stand-in server.\n"
                    + "exec java -cp '" + System.getProperty("java.class.path") + "' -Dwas.home='" + bin.getParentFile().getAbsolutePath()
                    + "' stubs.was.WasCommand " + tool + " \"$@\"\n");
            script.setExecutable(true);
        }
        Files.writeString(new File(settings.get("home"), "standin.properties").toPath(), "soap=" + settings.get("soap") + "\n");
        sockets[0] = listen(Integer.parseInt(settings.get("soap")));
        sockets[1] = listen(Integer.parseInt(settings.get("rmi")));
    }

    private ServerSocket listen(int port) throws IOException {
        // Both ports speak a one-line plain-text protocol (STATUS, VERSION, or WSADMIN with its
        // arguments), not SOAP or RMI as a WebSphere server does, so only WasCommand can talk to
        // them.
        ServerSocket socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket client = socket.accept();
                        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                        PrintWriter out = new PrintWriter(client.getOutputStream(), true)) {
                    String request = in.readLine();
                    out.println(request == null ? "" : answer(request.split(" ")));
                } catch (IOException e) {
                    // closed, or the client went away
                }
            }
        });
        thread.setDaemon(false);
        thread.start();
        return socket;
    }

    private String answer(String[] request) {
        switch (request[0]) {
            case "STATUS":
                // STATUS gives the server name whenever this process runs; there is no starting or
                // stopping state as in a real server.
                return settings.get("server");
            case "VERSION":
                return settings.get("version");
            default: // WSADMIN type profile user password
                if (!request[2].equals(settings.get("profile"))) {
                    return "WASX7209E: The profile " + request[2] + " cannot be found. If a default profile exists and you "
                            + "wish to use it, the -profileName parameter is not required.";
                }
                if (settings.get("user") != null
                        && !(request[3].equals(settings.get("user")) && request[4].equals(settings.get("password")))) {
                    return "WASX7246E: Cannot establish \"" + request[1] + "\" connection to host \"localhost\": authentication failed.";
                }
                return "WASX7209I: Connected to process \"" + settings.get("server") + "\" on node " + settings.get("node")
                        + " using " + request[1] + " connector;  The type of process is: UnManagedProcess";
        }
    }

    public void stop() throws IOException {
        for (ServerSocket socket : sockets) {
            socket.close();
        }
    }
}
