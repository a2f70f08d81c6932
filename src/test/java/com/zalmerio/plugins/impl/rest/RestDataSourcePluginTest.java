/*
 * Tests the REST data source plugin against a loopback server that answers each path and records
 * every call. The first test follows one full life of the source. Creation sends init with the
 * form data filled in, and the session header from the init reply goes on every later call.
 * dataTypes gives the log types, nextEvents is called with the current cursor until a page comes
 * back empty, and close is called once. The second test shows that a refused init makes creation
 * throw.
 */
package com.zalmerio.plugins.impl.rest;

import com.zalmerio.plugins.common.interfaces.datasources.impl.AbstractDataSource;
import com.zalmerio.plugins.common.interfaces.datasources.impl.DataSourceLogType;
import com.zalmerio.plugins.common.interfaces.datasources.interfaces.DataResult;
import com.zalmerio.plugins.impl.LoopbackServer;
import com.zalmerio.plugins.impl.LoopbackServer.Reply;
import com.zalmerio.plugins.impl.PluginHost;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** restDS: the data source calls the service's init, dataTypes, nextEvents (with its cursor) and close. */
class RestDataSourcePluginTest {

    /**
     * Action urls are relative to restBase. The empty accountFormData of init gets the form data
     * (tenant t1 arrives in the init body), while the empty pluginDataRef is left out until a
     * cursor exists, as the first next body shows.
     */
    private static final String SETTINGS = "'init':{'url':'init','body':{'accountFormData':{}}},"
            + "'dataTypes':{'url':'dataTypes','headers':{'X-Call':'dataTypes'}},"
            + "'nextEvents':{'url':'next','body':{'metaData':{'pluginDataRef':''}}},'close':{'url':'close'}";

    @Test
    void eventsAreReadPageByPageFromTheCursor() throws Exception {
        try (LoopbackServer server = new LoopbackServer(c -> switch (c.path()) {
            case "/api/init" -> new Reply(200, "{\"authResponse\":{\"headers\":{\"Authorization\":\"Session s-1\"}}}");
            case "/api/dataTypes" -> new Reply(200, "{\"dataTypes\":[{\"id\":\"audit\",\"name\":\"Audit log\"}]}");
            // A request carrying cursor 2 gets an empty page, which ends reading; any other
            // request gets two events, one a plain string and one an object with data and
            // readTimestamp.
            case "/api/next" -> c.body().contains("\"pluginDataRef\":\"2\"")
                    ? new Reply(200, "{\"metaData\":{\"pluginDataRef\":\"2\"},\"dataEvents\":[]}")
                    : new Reply(200, "{\"metaData\":{\"pluginDataRef\":\"2\"},\"dataEvents\":[\"line 1\",{\"data\":\"line 2\",\"readTimestamp\":7}]}");
            default -> new Reply(200, "");
        })) {
            AbstractDataSource source = (AbstractDataSource) PluginHost.create("restDS", configuration(server.url()));
            assertEquals("{\"accountFormData\":{\"tenant\":\"t1\"}}", server.calls("/api/init").get(0).body());

            List<DataSourceLogType> types = source.getAllAccessibleLogs();
            assertEquals(List.of("audit/Audit log"), types.stream().map(t -> t.getId() + "/" + t.getName()).toList());

            assertEquals("line 1", source.getNext().getData());
            DataResult second = source.getNext();
            assertEquals("line 2", second.getData());
            assertEquals(7, second.getReadTimestamp());
            // The first page has been used up and the second call with cursor 2 returned no
            // events, so null marks the end.
            assertNull(source.getNext());
            // The source's reference is the pluginDataRef of the last metaData reply.
            assertEquals("2", source.getRef().getReference());
            assertTrue(source.close());

            List<LoopbackServer.Call> next = server.calls("/api/next");
            assertEquals("{\"metaData\":{}}", next.get(0).body());
            assertEquals("{\"metaData\":{\"pluginDataRef\":\"2\"}}", next.get(1).body());
            for (LoopbackServer.Call call : server.calls) {
                // Only init goes out without Authorization; every later call carries the Session
                // value taken from the init reply.
                assertEquals(call.path().equals("/api/init") ? null : "Session s-1", call.header("Authorization"), call.path());
            }
            assertNull(next.get(0).header("X-Call")); // the dataTypes header stays with the dataTypes call
            assertEquals(1, server.calls("/api/close").size());
        }
    }

    @Test
    void aServiceThatRefusesInitFailsTheDataSource() throws Exception {
        try (LoopbackServer server = new LoopbackServer(c -> new Reply(503, "{\"error\":\"down\"}"))) {
            Exception e = assertThrows(Exception.class, () -> PluginHost.create("restDS", configuration(server.url())));
            // The cause names the action that failed and its status code.
            assertTrue(String.valueOf(e.getCause()).contains("Failed to execute init 503"), String.valueOf(e));
        }
    }

    private static String configuration(String url) {
        // Single quotes keep the JSON readable here and are swapped for double quotes; restBase
        // ends in /api/, so the action url init is called as /api/init.
        return ("{'settings':{'restBase':'" + url + "/api/'," + SETTINGS + "},'formData':{'tenant':'t1'}}").replace('\'', '"');
    }
}
