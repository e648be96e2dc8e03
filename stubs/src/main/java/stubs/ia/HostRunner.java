/*
 * Stand-in host runner: does InstallAnywhere's part for one custom code class and no more.
 * Usage: java -cp "lib/*" stubs.ia.HostRunner <custom code class> NAME=value ...
 */
package stubs.ia;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.CustomCodeRule;
import com.zerog.ia.api.pub.RuleProxy;

import java.util.Map;

public class HostRunner {

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("Usage: HostRunner <custom code class> NAME=value ...");
            System.exit(2);
        }
        RuleProxy proxy = new RuleProxy();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            proxy.setVariable(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        Object code = Class.forName(args[0]).getDeclaredConstructor().newInstance();
        if (code instanceof CustomCodeAction) {
            CustomCodeAction action = (CustomCodeAction) code;
            // The status message goes to standard output, where InstallAnywhere shows it on its
            // install progress panel.
            System.out.println(action.getInstallStatusMessage());
            action.install(proxy);
        } else {
            CustomCodeRule rule = (CustomCodeRule) code;
            rule.setRuleProxy(proxy);
            System.out.println("Rule returned " + rule.evaluateRule());
        }
        for (Map.Entry<String, Object> variable : proxy.getVariables().entrySet()) {
            System.out.println(variable.getKey() + "=" + variable.getValue());
        }
    }
}
