/*
 * Static helpers shared by plugins. They build dotted configuration keys, pick a host name for
 * forwarded messages, check strings for null or empty, and read a whole file as UTF-8 text.
 * getForwardingHostName falls back to getLocalName, which in turn falls back to a fixed
 * placeholder, so failed lookups still produce a name.
 */
package com.zalmerio.plugins.common.util;

import com.zalmerio.plugins.common.interfaces.JsonConfHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.simple.JSONObject;

public class PluginsUtil {

    public static final String XPLG_ACCOUNT_JSON_KEY = "xplgAccountId";

    public static String getConfigurationKey(String jsonPrefixKey, String key) {
        // For example, prefix "mail" with key "host" gives "mail.host", while a null or empty
        // prefix returns just "host".
        return (jsonPrefixKey != null && !jsonPrefixKey.isEmpty()) ? jsonPrefixKey + "." + key : key;
    }

    public static String getJsonPrefixKey(JsonConfHandler confHandler) {
        // The handler argument is not read, and the empty result makes getConfigurationKey return
        // keys without a prefix.
        return "";
    }

    public static String getLocalName() {
        String localName = "unknown";
        // If resolving the local host throws, the exception is swallowed and the default name is
        // returned.
        try {
            InetAddress inetAddress = InetAddress.getLocalHost();
            localName = inetAddress.getHostName();
        } catch (Exception ex) {
            //use default
        }
        return localName;
    }

    public static boolean isEmpty(final String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(final String s) {
        return !isEmpty(s);
    }

    public static String getForwardingHostName(JSONObject preSendRequest,
                                               boolean useLogHost,
                                               String forwardingHostName) {
        //in case we want to use log host (USE_LOG_HOST) and we didn't set a forwarding host - we retrieve it from the
        //log host. otherwise - use local host as default
        try {
            // XPLG_META is only read when log-host use is on and no host was passed in. A null
            // request, a missing XPLG_META or a non-string host throws inside the try, and that
            // throw is ignored.
            if (useLogHost && forwardingHostName == null) {
                JSONObject xplgMeta = (JSONObject) preSendRequest.get("XPLG_META");
                String host = (String) xplgMeta.get("host");
                if (host != null) {
                    forwardingHostName = host;
                }
            }
        } catch (Throwable t) {
            //allow default forwarding host
        }
        // Reached with null when log-host use is off or the metadata held no host.
        if (forwardingHostName == null) {
            forwardingHostName = getLocalName();
        }
        return forwardingHostName;
    }

    public static String getFileContent(String path) throws IOException {
        // Loads the whole file into memory, and a missing or unreadable path throws IOException to
        // the caller.
        byte[] encoded = Files.readAllBytes(Paths.get(path));
        String text = new String(encoded, StandardCharsets.UTF_8);
        return text;
    }
}
