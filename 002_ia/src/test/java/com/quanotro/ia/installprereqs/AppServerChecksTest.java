/*
 * Runs the WebLogic, WebSphere and Hub prerequisite actions and rules against local servers that
 * the class starts once before all tests and stops after them. Helper methods build a RuleProxy
 * holding the variables each check reads. A test runs an action or rule on that proxy, then checks
 * SIP.RETURN.VALUE and the leading code of the error message. Several tests reuse one proxy and
 * change a few variables between steps, so each step inherits every earlier change. The
 * prerequisite main program is also run through prereqMain, and its log text is searched for pass
 * or failure lines.
 */
package com.quanotro.ia.installprereqs;

import static com.quanotro.ia.installprereqs.DatabaseChecksTest.assertMessage;
import static com.quanotro.ia.installprereqs.DatabaseChecksTest.freePort;
import static com.quanotro.ia.installprereqs.DatabaseChecksTest.prereqMain;
import static com.quanotro.ia.installprereqs.InstallerActionsTest.proxy;
import static com.quanotro.ia.installprereqs.InstallerActionsTest.rule;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zerog.ia.api.pub.RuleProxy;

import java.nio.file.Path;
import java.util.Map;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.hub.StandInHubServer;
import stubs.was.StandInWebSphereServer;
import stubs.wls.StandInWebLogicServer;

/** WebLogic, WebSphere and Hub server checks against their stand-ins. */
class AppServerChecksTest {

    /**
     * One temporary directory is shared by all tests. The WebSphere home sits in its "was"
     * subdirectory, and prereqMain rewrites its properties file there on each call.
     */
    @TempDir
    static Path dir;
    /**
     * These ports are chosen in startServers and read by the helpers, so they hold zero until
     * startup has run.
     */
    static int wlsPort;
    static int soap;
    static int rmi;
    static int hubPort;
    static StandInWebLogicServer wls;
    static StandInWebSphereServer was;
    static HttpServer hub;

    @BeforeAll
    static void startServers() throws Exception {
        wlsPort = freePort();
        // WebLogic accepts user weblogic with password welcome1 and knows only these two servers,
        // so a check naming any other server, such as "other" below, is rejected. The last
        // argument is the version text the checks report.
        wls = new StandInWebLogicServer(wlsPort, "weblogic", "welcome1", new String[] {"AdminServer", "cmx_server"},
                "WebLogic Server 12.2.1.4.0 Thu Sep 12 04:04:29 GMT 2019");
        soap = freePort();
        rmi = freePort();
        // The home path, ports, server, profile and wasadmin/secret credentials set here must be
        // repeated by the websphere helper for a check to pass.
        was = new StandInWebSphereServer(Map.of("home", dir.resolve("was").toString(), "soap", String.valueOf(soap),
                "rmi", String.valueOf(rmi), "server", "server1", "profile", "AppSrv01", "user", "wasadmin", "password", "secret"));
        hubPort = freePort();
        // The Hub accepts admin/admin, and the comma-separated text becomes the ORS names ORS_A
        // and ORS_B that hubServerOrsList expects.
        hub = StandInHubServer.start(hubPort, "admin", "admin", "ORS_A,ORS_B");
    }

    @AfterAll
    static void stopServers() throws Exception {
        wls.stop();
        was.stop();
        hub.stop(0);
    }

    /**
     * The same port goes into both WEBLOGIC.AS.PORT and SIP.AS.PORT, so a test that moves only one
     * of them shows which variable a check reads.
     */
    static RuleProxy weblogic(String type, String server, String password) {
        return proxy("SIP.INSTALL.TYPE", type, "SIP.AS.CHOICE", "WebLogic", "SIP.APPSERVER.HOST", "localhost",
                "SIP.APPSERVER.SERVER", server, "SIP.APPSERVER.USERNAME", "weblogic", "SIP.APPSERVER.PASSWORD", password,
                "WEBLOGIC.AS.PORT", String.valueOf(wlsPort), "SIP.AS.PORT", String.valueOf(wlsPort), "IS.SIP.FULL.INSTALL", "false");
    }

    @Test
    void webLogicChecks() throws Exception {
        // With valid credentials and a known server, the rule returns false. The install action
        // then sets SIP.RETURN.VALUE to "true" and stores the server's version text in
        // WLS.VERSION.
        RuleProxy ip = weblogic("HUB_SERVER_INSTALL", "cmx_server", "welcome1");
        assertFalse(rule(new IA_WLSValidation(), ip));
        new IA_AppServer().install(ip);
        assertEquals("true", ip.getVariable("SIP.RETURN.VALUE"));
        assertEquals("WebLogic Server 12.2.1.4.0 Thu Sep 12 04:04:29 GMT 2019", ip.getVariable("WLS.VERSION"));

        // A wrong password is reported as SIP-01313 by the rule and as SIP-01316 by the install
        // action, which also returns "false".
        ip = weblogic("CLEANSE_SERVER_INSTALL", "cmx_server", "wrong");
        assertTrue(rule(new IA_WLSValidation(), ip));
        assertMessage(ip, "SIP.ERROR.MESSAGE", "SIP-01313");
        new IA_AppServer().install(ip);
        assertMessage(ip, "SIP.ERROR.MESSAGE", "SIP-01316");
        assertEquals("false", ip.getVariable("SIP.RETURN.VALUE"));

        ip = weblogic("HUB_SERVER_INSTALL", "other", "welcome1");
        assertTrue(rule(new IA_WLSValidation(), ip));
        assertMessage(ip, "SIP.ERROR.MESSAGE", "SIP-01314");
        // Only WEBLOGIC.AS.PORT moves to a port with no listener, and the code becomes SIP-01312,
        // so the rule takes its port from that variable.
        ip.setVariable("WEBLOGIC.AS.PORT", String.valueOf(freePort()));
        assertTrue(rule(new IA_WLSValidation(), ip));
        assertMessage(ip, "SIP.ERROR.MESSAGE", "SIP-01312");

        // Through the main program, AdminServer passes. Adding WLS_VERSION=14.1 makes the check
        // reject the server's 12.2.1.4.0 with SIP-01015.
        String out = prereqMain(dir, "WLS_HOST=localhost\nWLS_LISTEN_PORT=" + wlsPort + "\nWLS_USERNAME=weblogic\nWLS_PASSWORD=welcome1\n"
                + "WLS_SERVER=AdminServer\n");
        assertTrue(out.contains("WebLogic connection validation passed."), out);
        out = prereqMain(dir, "WLS_HOST=localhost\nWLS_LISTEN_PORT=" + wlsPort + "\nWLS_USERNAME=weblogic\nWLS_PASSWORD=welcome1\n"
                + "WLS_SERVER=AdminServer\nWLS_VERSION=14.1\n");
        assertTrue(out.contains("SIP-01015: WebLogic version 12.2.1.4.0"), out);
    }

    /**
     * Builds a secured WebSphere proxy that matches the server from startServers; only the install
     * type, profile and password vary between tests.
     */
    static RuleProxy websphere(String type, String profile, String password) {
        return proxy("SIP.INSTALL.TYPE", type, "SIP.AS.CHOICE", "WebSphere", "USER_INSTALL_DIR", dir.toString(),
                "SIP.AS.HOME", dir.resolve("was").toString(), "SIP.AS.SERVER", "server1", "WEBSPHERE.AS.PORT_1", "server1",
                "SIP.AS.PROFILENAME", profile, "WAS_PROFILENAME", profile, "SIP.AS.PORT_2", String.valueOf(rmi),
                "SIP.AS.PORT_3", String.valueOf(soap), "WEBSPHERE.AS.PORT_2", String.valueOf(rmi),
                "WEBSPHERE.AS.PORT_3", String.valueOf(soap), "SIP.WEBSPHERE.SOAP.PORT", String.valueOf(soap),
                "SIP.WEBSPHERE.SECURITY.ENABLED", "Yes", "SIP.APPSERVER.USERNAME", "wasadmin", "SIP.APPSERVER.PASSWORD", password);
    }

    @Test
    void webSpherePortChecks() throws Exception {
        RuleProxy ip = websphere("HUB_SERVER_INSTALL", "AppSrv01", "secret");
        new IA_AppServer().install(ip);
        assertEquals("true", ip.getVariable("SIP.RETURN.VALUE"), String.valueOf(ip.getVariable("SIP.ERROR.MESSAGE")));

        ip = websphere("CLEANSE_SERVER_INSTALL", "AppSrv01", "wrong");
        new IA_AppServer().install(ip);
        assertMessage(ip, "SIP.ERROR.MESSAGE", "SIP-01328");
        // This proxy is reused to the end of the test, so later steps keep profile "Other" and
        // every change made before them.
        ip = websphere("QUANOTRO_SAMPLE_INSTALL", "Other", "secret");
        new IA_AppServer().install(ip);
        assertMessage(ip, "SIP.ERROR.MESSAGE", "SIP-01329");

        // With security off, a SOAP port that has no listener fails with SIP-01321.
        ip.setVariable("SIP.WEBSPHERE.SECURITY.ENABLED", "no");
        ip.setVariable("SIP.AS.PORT_3", String.valueOf(freePort()));
        new IA_AppServer().install(ip);
        assertMessage(ip, "SIP.ERROR.MESSAGE", "SIP-01321");
        // The SOAP port is restored, but the home now points one level above the server's home,
        // which gives SIP-01325.
        ip.setVariable("SIP.AS.HOME", dir.toString());
        ip.setVariable("SIP.AS.PORT_3", String.valueOf(soap));
        new IA_AppServer().install(ip);
        assertMessage(ip, "SIP.ERROR.MESSAGE", "SIP-01325");
    }

    @Test
    void webSphereRuleAndVersion() throws Exception {
        RuleProxy ip = websphere("HUB_SERVER_INSTALL", "AppSrv01", "secret");
        // Against the secured server, the rule returns true with SIP-01321 even though the
        // credentials match.
        assertTrue(rule(new IA_WASValidation(), ip), "the rule takes security off from the resource defaults");
        assertMessage(ip, "SIP.ERROR.MESSAGE", "SIP-01321");
        // This second server is started without user and password entries, and it is stopped once
        // its single rule check has run.
        int open = freePort();
        // a WebSphere home whose path holds a space
        StandInWebSphereServer unsecured = new StandInWebSphereServer(Map.of("home", dir.resolve("was 2").toString(),
                "soap", String.valueOf(open), "rmi", String.valueOf(freePort()), "server", "server1", "profile", "AppSrv01"));
        // An empty password is combined with the unsecured server's SOAP port and home, and the
        // rule must return false; any message becomes the assertion text.
        RuleProxy cleanse = websphere("CLEANSE_SERVER_INSTALL", "AppSrv01", "");
        cleanse.setVariable("SIP.WEBSPHERE.SOAP.PORT", String.valueOf(open));
        cleanse.setVariable("SIP.AS.HOME", dir.resolve("was 2").toString());
        assertFalse(rule(new IA_WASValidation(), cleanse), String.valueOf(cleanse.getVariable("SIP.ERROR.MESSAGE")));
        unsecured.stop();

        // IA_WASVersion must succeed on the first proxy, and the version rule must then return
        // false.
        new IA_WASVersion().install(ip);
        assertEquals("true", ip.getVariable("SIP.RETURN.VALUE"), String.valueOf(ip.getVariable("SIP.ERROR.MESSAGE")));
        assertFalse(rule(new IA_WASVersionValidation(), ip));

        String was = "WAS_HOME=" + dir.resolve("was") + "\nSIP_HOME=" + dir + "\nWAS_HOST=localhost\nWAS_SOAP_PORT=" + soap
                + "\nWAS_RMI_PORT=" + rmi + "\nWAS_SECURITY_ENABLED=true\nWAS_USERNAME=wasadmin\nWAS_PASSWORD=secret\n";
        String out = prereqMain(dir, was + "WAS_SERVER_NAME=server1\n");
        assertTrue(out.contains("WebSphere SOAP validation passed.") && out.contains("WebSphere RMI validation passed.")
                && out.contains("WebSphere version validation passed.") && out.contains("WebSphere server validation passed."), out);
        // Requesting server2, which is not running, together with version 9.5 yields SIP-01324,
        // SIP-01015 and SIP-01323 in one log, so the main program keeps checking after the first
        // failure.
        out = prereqMain(dir, was + "WAS_SERVER_NAME=server2\nWAS_VERSION=9.5\n");
        assertTrue(out.contains("SIP-01324: WebSphere server server2 is not started.") && out.contains("SIP-01015")
                && out.contains("SIP-01323"), out);
    }

    @Test
    void hubServerOrsList() throws Exception {
        RuleProxy ip = proxy("SIP.SERVER.NAME", "localhost", "SIP.SERVER.HTTP.PORT", String.valueOf(hubPort),
                "SIP.ADMIN.USERNAME", "admin", "SIP.ADMIN.PASSWORD", "admin");
        new IA_ClientProps().install(ip);
        assertEquals("ORS_A\nORS_B\n", ip.getVariable("SIP.ORS.LIST"));
        assertEquals(new Vector<>(java.util.List.of("ORS_A", "ORS_B")), ip.getVariable("SIP.ORS.VECTOR"));
        assertEquals("http://localhost:" + hubPort + "/cmx/request", ip.getVariable("SIP.CLIENT.HTTP.CALL.URL"));

        // A Hub with no ORS names yields the text EMPTY. It is stopped right after the action
        // because the result is already stored in the proxy.
        HttpServer empty = StandInHubServer.start(freePort(), "admin", "admin", "");
        ip.setVariable("SIP.SERVER.HTTP.PORT", String.valueOf(empty.getAddress().getPort()));
        new IA_ClientProps().install(ip);
        empty.stop(0);
        assertEquals("EMPTY", ip.getVariable("SIP.ORS.LIST"));

        ip.setVariable("SIP.SERVER.HTTP.PORT", String.valueOf(hubPort));
        // A wrong password sets the validation-error flag to "true", and the error text carries
        // the HTTP 401 status.
        ip.setVariable("SIP.ADMIN.PASSWORD", "wrong");
        new IA_ClientProps().install(ip);
        assertEquals("true", ip.getVariable("SIP.IS.CLIENTPROPS.VALIDATION.ERROR"));
        assertTrue(((String) ip.getVariable("SIP.CLIENTPROPS.ERROR")).contains("HTTP 401"));

        // With nothing listening on the port, the result is SIP-01017 instead of an HTTP status.
        ip.setVariable("SIP.SERVER.HTTP.PORT", String.valueOf(freePort()));
        new IA_ClientProps().install(ip);
        assertMessage(ip, "SIP.CLIENTPROPS.ERROR", "SIP-01017");
    }
}
