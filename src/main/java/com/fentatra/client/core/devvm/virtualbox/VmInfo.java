package com.fentatra.client.core.devvm.virtualbox;

import com.fentatra.base.exception.FentatraBugException;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.port.Port;
import com.fentatra.base.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Represents the info obtained about a VirtualBox VM.
 */
public final class VmInfo {
    /**
     * Raw VM info as string.
     */
    private final String vmInfoText;

    /**
     * VM info parsed as key=value properties.
     */
    private final Properties properties = new Properties();

    /**
     * Creates a new VmInfo instance from the raw text in machine-readable format.
     */
    public VmInfo(String vmInfoText) {
        this.vmInfoText = vmInfoText;
        try {
            // Normalize backslashes to slashes and drop carriage returns, then split into lines
            String normalized = vmInfoText.replace("\\", "/").replace("//", "/").replace("\r", "");
            for (String line : StringUtils.tokenizeToStringArray(normalized, "\n")) {
                int index = line.indexOf("=");
                // A line without "=" gives index -1, and the resulting exception is reported as a
                // bug. Keys keep any quotes they carry. For a duplicate key, the later line wins.
                properties.put(line.substring(0, index), line.substring(index + 1));
            }
        } catch (Exception e) {
            throw new FentatraBugException("Unable to read VirtualBox VM info: " + vmInfoText, e);
        }
    }

    /**
     * Returns the list of the names of forwarded ports (NAT, not hostonly).
     *
     * @return The list of names of forwarded ports.
     */
    public Collection<String> listForwardedHosts() {
        List<String> hosts = new ArrayList<>();
        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
            if (entry.getKey().toString().startsWith("Forwarding(")) {
                String value = entry.getValue().toString();
                // Only the leading quote is stripped from the name. Later tokens keep any trailing
                // quote.
                hosts.add(stripQuote(StringUtils.tokenizeToStringArray(value, ",")[0]));
            }
        }
        return hosts;
    }

    /**
     * Return the host forwarding for this host name, or {@code null}.
     *
     * @param hostName The hostname to find.
     *
     * @return A forwarding Port, or {@code null}.
     */
    public Port findForwardingPort(String hostName) {
        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
            if (entry.getKey().toString().startsWith("Forwarding(")) {
                String value = entry.getValue().toString();
                String[] tokens = StringUtils.tokenizeToStringArray(value, ",");
                if (hostName.equals(stripQuote(tokens[0]))) {
                    // Returns the first match in hash iteration order, so which one wins among
                    // duplicate names is not defined.
                    return Port.of(tokens[3]);
                }
            }
        }
        return null;
    }

    /**
     * Returns a string without its leading quote.
     */
    private static String stripQuote(String value) {
        if (value.startsWith("\"")) {
            return value.substring(1);
        }
        return value;
    }

    /**
     * Returns a machine-readable property's value. The leading and trailing quotes are stripped.
     *
     * @param key The property's name.
     * @return The property's value, without its leading and trailing quotes, if present.
     */
    String getValue(String key) {
        String value = properties.getProperty(key);
        if (value == null) {
            // A missing key fails instead of returning null, so callers never receive null.
            throw new FentatraException("Invalid VirtualBox VM info (missing " + key + "): " + vmInfoText);
        }
        if (value.startsWith("\"")) {
            value = value.substring(1);
        }
        if (value.endsWith("\"")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    /**
     * Finds the path of the VM's disk image.
     */
    public final String getDiskPath() {
        String controllerName = getValue("storagecontrollername0");
        // The disk key includes its quotes because keys are stored as they appear, e.g. controller
        // "SATA" gives "SATA-0-0" with quotes.
        return getValue("\"" + controllerName + "-0-0\"");
    }
}
