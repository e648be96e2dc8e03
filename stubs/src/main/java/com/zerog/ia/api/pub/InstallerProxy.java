/*
 * Stand-in for the InstallAnywhere installer proxy, written from the calls the custom code makes.
 * It is not the InstallAnywhere API; it only keeps installer variables for the host runner.
 */
package com.zerog.ia.api.pub;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InstallerProxy {

    private static final Pattern VARIABLE = Pattern.compile("\\$([^$\\s]+)\\$");

    private final Map<String, Object> variables = new TreeMap<>();

    /** A variable name may be given with or without the surrounding $. */
    private static String name(String var) {
        return var.length() > 1 && var.startsWith("$") && var.endsWith("$")
                ? var.substring(1, var.length() - 1) : var;
    }

    public Object getVariable(String var) {
        return variables.get(name(var));
    }

    public void setVariable(String var, Object value) {
        variables.put(name(var), value);
    }

    public Map<String, Object> getVariables() {
        return variables;
    }

    /** Replaces each $NAME$ with the variable's value; an unset variable gives "". */
    public String substitute(String text) {
        Matcher m = VARIABLE.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            Object value = variables.get(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value.toString()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * The installer's archive is the working directory: the path, after substitution and with \ read
     * as /, names a file there (or an absolute one). Null when there is no such file.
     */
    public URL getResource(String path) {
        File file = new File(substitute(path).replace('\\', '/'));
        if (!file.isFile()) {
            return null;
        }
        try {
            return file.toURI().toURL();
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
