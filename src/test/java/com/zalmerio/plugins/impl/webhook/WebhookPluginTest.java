/*
 * Checks the webhook sender plugin, created by the plugin host against a loopback HTTP server that
 * records every call by path. The first test saves two members through data requests, loads them
 * back and sends alerts to them. It then checks each recorded JSON body and how many calls each
 * member path received. The second test passes members inline with the alert and checks that one
 * failing member makes the whole send invalid while the others are still called.
 */
package com.zalmerio.plugins.impl.webhook;

import com.zalmerio.plugins.common.interfaces.DataRequest;
import com.zalmerio.plugins.common.interfaces.Sender;
import com.zalmerio.plugins.common.interfaces.XplgRequest;
import com.zalmerio.plugins.common.interfaces.XplgResponse;
import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;
import com.zalmerio.plugins.impl.LoopbackServer;
import com.zalmerio.plugins.impl.LoopbackServer.Reply;
import com.zalmerio.plugins.impl.PluginHost;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** the webhook plugin, created by the host from its shipped directory, keeps its members and POSTs alerts to them. */
class WebhookPluginTest {

    /**
     * The two members differ in sendSysAlert: ops has false and dev has true, which the system
     * alert at the end of the first test relies on.
     */
    private static final String OPS = "{\"id\":\"1\",\"name\":\"ops\",\"webhook\":\"/hook/ops\",\"routingKey\":\"#ops\",\"sendSysAlert\":false}";
    private static final String DEV = "{\"id\":\"2\",\"name\":\"dev\",\"webhook\":\"/hook/dev\",\"routingKey\":\"#dev\",\"sendSysAlert\":true}";

    @Test
    void membersAreSavedAndEachGetsTheFilledTemplate() throws Exception {
        // The server answers 500 only for /hook/broken and 200 for every other path, so only that
        // member's call can fail.
        try (LoopbackServer server = new LoopbackServer(c -> new Reply(c.path().equals("/hook/broken") ? 500 : 200, "ok"))) {
            // Member webhooks are paths such as /hook/ops; the recorded calls show they are sent
            // to this baseUrl.
            Sender sender = (Sender) PluginHost.create("webhook", "{\"callType\":\"POST\",\"baseUrl\":\"" + server.url() + "\"}");
            assertTrue(sender.isConnected()); // initialized by the host

            // Saving both members also sends each one a welcome message, which becomes call 0 on
            // its path.
            assertTrue(sender.sendDataRequest(new DataRequest("save", json("{\"dataMembersId\":[" + OPS + "," + DEV + "]}"))).isStatus());
            assertEquals(json("{\"text\":\"ZalmeRio alerts will be sent to this webhook\",\"channel\":\"#ops\"}"),
                    json(server.calls("/hook/ops").get(0).body()));
            assertEquals(2, ((JSONArray) sender.sendDataRequest(new DataRequest("load", null)).getResult()).size());
            assertTrue(sender.verify(new XplgRequest(new JSONObject())).getValidation());

            XplgResponse sent = sender.send(alert(ZalmeRioModuleType.MONITOR_ALERT, "\"customTargets\":[\"ops\",\"dev\"]"));
            assertTrue(sent.getValidation(), sent.getMessage());
            // Index 1 is used because call 0 on each path was the welcome message from the save.
            assertEquals(json("{\"source\":\"ZalmeRio\",\"title\":\"CPU high\",\"text\":\"cpu at 95%\",\"channel\":\"#dev\"}"),
                    json(server.calls("/hook/dev").get(1).body()));
            assertEquals("#ops", json(server.calls("/hook/ops").get(1).body()).get("channel"));

            // Of the two targets, only dev has sendSysAlert true; ops stays at 2 calls (welcome
            // and monitor alert) and dev reaches 3.
            sender.send(alert(ZalmeRioModuleType.SYSTEM_ALERT, "\"customTargets\":[\"ops\",\"dev\"]"));
            assertEquals(List.of(2, 3), List.of(server.calls("/hook/ops").size(), server.calls("/hook/dev").size()));
        }
    }

    @Test
    void aMemberThatCannotBeReachedMakesTheSendInvalid() throws Exception {
        try (LoopbackServer server = new LoopbackServer(c -> new Reply(c.path().equals("/hook/broken") ? 500 : 200, "ok"))) {
            Sender sender = (Sender) PluginHost.create("webhook", "{\"callType\":\"POST\",\"baseUrl\":\"" + server.url() + "\"}");
            String broken = "{\"name\":\"broken\",\"webhook\":\"/hook/broken\",\"routingKey\":\"#b\"}";
            String typo = "{\"name\":\"typo\",\"webhook\":\"hook\",\"routingKey\":\"#t\"}";

            // Members are given inline under dataMembersId here instead of being saved; ops is
            // still called once even though broken answers 500.
            XplgResponse failed = sender.send(alert(ZalmeRioModuleType.MONITOR_ALERT, "\"dataMembersId\":[" + OPS + "," + broken + "]"));
            assertFalse(failed.getValidation());
            assertEquals("Plugin could not send message (reason: ) to member: broken", failed.getMessage());
            assertEquals(1, server.calls("/hook/ops").size());

            // A webhook without a leading slash is enough on its own to make the send invalid.
            assertFalse(sender.send(alert(ZalmeRioModuleType.MONITOR_ALERT, "\"dataMembersId\":[" + typo + "]")).getValidation());
        }
    }

    /**
     * The members fragment is spliced into the JSON text, so it must be a complete key and value
     * pair. sourceModule is put in as the enum object, not a string.
     */
    private static XplgRequest alert(ZalmeRioModuleType module, String members) throws Exception {
        JSONObject params = json("{\"header\":\"CPU high\",\"content\":\"cpu at 95%\"," + members + "}");
        params.put("sourceModule", module);
        return new XplgRequest(params);
    }

    private static JSONObject json(String s) throws Exception {
        return (JSONObject) new JSONParser().parse(s);
    }
}
