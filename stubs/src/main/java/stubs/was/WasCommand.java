/*
 * The stand-in WebSphere tools (wsadmin, serverStatus, versionInfo) that the scripts of the
 * stand-in WAS_HOME run; each asks the running stand-in server.
 */
package stubs.was;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class WasCommand {

    private static String ask(int port, String request) throws IOException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
                PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
            out.println(request);
            return in.readLine();
        }
    }

    private static String stopped(String server) {
        return "ADMU0509I: The Application Server \"" + server + "\" cannot be reached. It appears to be stopped.";
    }

    private static String option(List<String> args, String name, String otherwise) {
        int i = args.indexOf(name);
        return i >= 0 && i + 1 < args.size() ? args.get(i + 1) : otherwise;
    }

    public static void main(String[] argv) throws IOException {
        List<String> args = Arrays.asList(argv).subList(1, argv.length);
        Properties home = new Properties();
        try (FileInputStream in = new FileInputStream(new File(System.getProperty("was.home"), "standin.properties"))) {
            home.load(in);
        }
        int soap = Integer.parseInt(home.getProperty("soap"));
        try {
            switch (argv[0]) {
                case "wsadmin":
                    // Only the connection is tried; any -c or -f script given is ignored, where
                    // wsadmin would run it.
                    String type = option(args, "-conntype", "SOAP");
                    System.out.println(ask(Integer.parseInt(option(args, "-port", String.valueOf(soap))), "WSADMIN " + type + " "
                            + option(args, "-profileName", "-") + " " + option(args, "-user", "-") + " " + option(args, "-password", "-")));
                    break;
                case "serverStatus":
                    // Only the server name is read and no credentials are asked for, unlike
                    // WebSphere's serverStatus, which needs -username and -password when security
                    // is on.
                    String server = args.get(0);
                    System.out.println(server.equals(ask(soap, "STATUS"))
                            ? "ADMU0508I: The Application Server \"" + server + "\" is STARTED" : stopped(server));
                    break;
                default: // versionInfo -file <f>
                    String version = ask(soap, "VERSION");
                    Files.writeString(Path.of(option(args, "-file", "versionInfo.txt")), "Installed Product\n"
                            + "--------------------------------------------------------------------------------\n"
                            + "Name                  IBM WebSphere Application Server\nVersion               " + version + "\n");
            }
        } catch (IOException e) {
            if (argv[0].equals("serverStatus")) {
                System.out.println(stopped(args.get(0)));
            } else {
                System.out.println("WASX7023E: Error creating connection to host \"localhost\"; exception information: " + e);
                System.exit(105);
            }
        }
    }
}
