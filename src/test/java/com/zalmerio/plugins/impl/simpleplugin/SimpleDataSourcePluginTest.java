/*
 * Runs the simpleDS plugin against a LoopbackServer and checks which event ids readAll gets back.
 * The server's handler serves pages of the events list for the from, to and limit query
 * parameters. The configuration builds a GET to /events with a bearer token header and reads two
 * hours back from an initial time frame of 3600 seconds. It retries on 429 and reports 401 as an
 * alert with its message. Several tests change one field of that configuration by string replace
 * before creating the source.
 */
package com.zalmerio.plugins.impl.simpleplugin;

import com.zalmerio.plugins.common.interfaces.datasources.interfaces.DataResult;
import com.zalmerio.plugins.common.interfaces.datasources.interfaces.DataSource;
import com.zalmerio.plugins.common.interfaces.datasources.interfaces.DataSourceReference;
import com.zalmerio.plugins.impl.LoopbackServer;
import com.zalmerio.plugins.impl.LoopbackServer.Reply;
import com.zalmerio.plugins.impl.PluginHost;
import org.junit.jupiter.api.Test;
import zalmerio.eye.data.source.PluginDataSource;
import zalmerio.eye.plugin.PluginInitializeFailedException;
import zalmerio.eye.plugin.PluginKey;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

/**
 * simpleDS: events read from a paged REST API in time windows, with the configured token and retries; the
 * host's plugin data source over it reports only a real error.
 */
class SimpleDataSourcePluginTest {

    /**
     * The same pattern as dateTimeFormat in the configuration, in UTC, so the test and the plugin
     * read each other's times the same way.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneOffset.UTC);

    /**
     * Whole seconds, so event times print with .000 and compare exactly.
     */
    private final Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
    /**
     * e1, e2 and e3 lie 90, 80 and 20 minutes back, all inside the two hours read. The
     * copy-on-write list lets tests add events while the server handler iterates over it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>(List.of(event("e1", now.minus(90, ChronoUnit.MINUTES)), event("e2", now.minus(80, ChronoUnit.MINUTES)),
            event("e3", now.minus(20, ChronoUnit.MINUTES))));

    @Test
    void eventsOfEachWindowAreReadInTimeOrderAndTheReferenceMovesOn() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        try (LoopbackServer server = new LoopbackServer(c -> {
            if (!"Bearer secret-1".equals(c.header("Authorization"))) {
                return new Reply(401, "{\"error\":\"bad token\"}");
            }
            // Only the very first call is refused with 429, whatever its query.
            if (calls.incrementAndGet() == 1) {
                return new Reply(429, "{\"error\":\"slow down\"}");
            }
            return new Reply(200, "{\"events\":" + page(c, false) + "}");
        })) {
            DataSource source = (DataSource) PluginHost.create("simpleDS", configuration(server.url(), "secret-1"));

            assertEquals(List.of("e1", "e2", "e3"), readAll(source)); // e1 and e2: two pages of one window
            // the calls of a time window (the last window, up to the start time, may come out empty at the clock's sub-millisecond precision)
            assertEquals(6, server.calls.stream().filter(c -> !c.query().get("from").equals(c.query().get("to"))).count());
            assertEquals(server.calls.get(0).query(), server.calls.get(1).query()); // the refused first call was retried
            // requestLimit 1 reaches the API as limit=1, so each page holds at most one event.
            assertEquals("1", server.calls.get(1).query().get("limit"));

            DataSourceReference ref = source.getRef();
            // The reference records e3, the last event read.
            assertTrue(ref.getReference().contains("\"eventId\":\"e3\""), ref.getReference());
            events.add(event("e4", Instant.now()));
            // page() keeps only events strictly before to; the pause lets the next read's end time
            // pass e4's millisecond.
            Thread.sleep(5);
            DataSource next = (DataSource) PluginHost.create("simpleDS", configuration(server.url(), "secret-1"));
            // Resuming from the reference skips e1 to e3.
            next.gotoRef(ref);
            assertEquals(List.of("e4"), readAll(next));

            PluginDataSource host = hostDataSource(server.url(), "secret-1");
            // PluginDataSource.next wraps the first event's JSON.
            assertTrue(host.next().getValue().toString().contains("\"id\":\"e1\""));
            // A null status means no error was reported.
            assertNull(host.getStatus());
        }
    }

    @Test
    void anApiGivingTheNewestFirstIsReadPageByPageWithoutRepeats() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // Pages come newest first. After 30 calls every page is empty, which bounds the number of
        // calls, yet the ids must still come back in time order, once each.
        try (LoopbackServer server = new LoopbackServer(c -> new Reply(200, "{\"events\":" + (calls.incrementAndGet() > 30 ? List.of() : page(c, true)) + "}"))) {
            // backwardsOrderOfRetrievalInsideTimeFrame is inserted right after requestLimit by
            // replacing that text.
            DataSource source = (DataSource) PluginHost.create("simpleDS", configuration(server.url(), "secret-1")
                    .replace("\"requestLimit\":1,", "\"requestLimit\":1,\"backwardsOrderOfRetrievalInsideTimeFrame\":true,"));

            assertEquals(List.of("e1", "e2", "e3"), readAll(source));
        }
    }

    @Test
    void anEventWithoutItsIdIsSkippedAndTheOthersOfItsWindowAreRead() throws Exception {
        // Inserted at index 1, 85 minutes back, between e1 and e2, and with no id field.
        events.add(1, "{\"time\":\"" + TIME.format(now.minus(85, ChronoUnit.MINUTES)) + "\",\"msg\":\"no id\"}");
        try (LoopbackServer server = new LoopbackServer(c -> new Reply(200, "{\"events\":" + page(c, false) + "}"))) {
            // A limit of 10 puts the whole first window, the event without an id included, in one
            // page.
            DataSource source = (DataSource) PluginHost.create("simpleDS", configuration(server.url(), "secret-1")
                    .replace("\"requestLimit\":1,", "\"requestLimit\":10,"));

            assertEquals(List.of("e1", "e2", "e3"), readAll(source));
        }
    }

    @Test
    void aRefusedTokenIsReportedAndNothingIsRead() throws Exception {
        try (LoopbackServer server = new LoopbackServer(c -> new Reply(401, "{\"error\":\"bad token\"}"))) {
            PluginDataSource source = hostDataSource(server.url(), "wrong");

            assertNull(source.next());
            // The message comes from the 401 entry of errorHandling.
            assertEquals("token refused", source.getStatus().getMessage());
            // 401 is handled by ALERT rather than RETRY, so the refused call is not repeated.
            assertEquals(1, server.calls.size());
        }
    }

    @Test
    void aDataSourceOverAllLogTypesHasNoErrorToReport() throws Exception {
        // The logType entry is swapped for XPLG_LOAD_ALL_LOG_TYPES, and no server is started for
        // this test.
        DataSource allTypes = (DataSource) PluginHost.create("simpleDS", configuration("http://127.0.0.1:1", "secret-1")
                .replace("\"logType\":\"alerts\"", "\"XPLG_LOAD_ALL_LOG_TYPES\":\"true\""));

        // An empty message, not null, stands for no error.
        assertEquals("", allTypes.getLastErrorMessage().getMessage());
    }

    @Test
    void aConfigurationThatIsNotJsonIsRefused() {
        PluginInitializeFailedException refused = assertThrows(PluginInitializeFailedException.class, () -> PluginHost.create("simpleDS", "not json"));
        // The host passes on the JSON parser's message about the bad token.
        assertTrue(refused.getMessage().contains("Unrecognized token 'not'"), refused.getMessage());
    }

    /** The simpleDS data source as the host reads it (zalmerio.eye.data.source.PluginDataSource). */
    private static PluginDataSource hostDataSource(String url, String token) throws Exception {
        // The host source is updated once before it is returned for reading.
        PluginDataSource source = new PluginDataSource(new PluginKey("simpleDS", "simpleDS"), configuration(url, token));
        source.update();
        return source;
    }

    /** The events of the call's time window, oldest or newest first, at most the call's limit. */
    private List<String> page(LoopbackServer.Call c, boolean newestFirst) {
        List<String> page = new ArrayList<>();
        for (String e : events) {
            Instant t = time(e.replaceAll(".*\"time\":\"([^\"]+)\".*", "$1"));
            // from is inclusive and to is exclusive, so an event exactly at to belongs to the next
            // window.
            if (!t.isBefore(time(c.query().get("from"))) && t.isBefore(time(c.query().get("to")))) {
                // Newest first inserts each match at the front; for e1 then e2 that gives [e2,
                // e1].
                page.add(newestFirst ? 0 : page.size(), e);
            }
        }
        // For example, limit 1 on [e1, e2] returns [e1].
        return page.subList(0, Math.min(page.size(), Integer.parseInt(c.query().get("limit"))));
    }

    private static List<String> readAll(DataSource source) throws Exception {
        List<String> read = new ArrayList<>();
        for (DataResult r = source.getNext(); r != null; r = source.getNext()) {
            // Takes the id field out of each record's JSON; the loop ends at the first null.
            read.add(r.getData().replaceAll(".*\"id\":\"([^\"]+)\".*", "$1"));
        }
        return read;
    }

    private static String event(String id, Instant time) {
        return "{\"id\":\"" + id + "\",\"time\":\"" + TIME.format(time) + "\",\"msg\":\"event " + id + "\"}";
    }

    private static Instant time(String s) {
        return LocalDateTime.parse(s, TIME).toInstant(ZoneOffset.UTC);
    }

    /**
     * Placeholders between # are filled from formData and the call: from, to and limit go into the
     * query, and apiToken into the header. The regex values pass through Java and JSON escaping,
     * so the plugin sees ^events\[\d+\]\. and \[(\d+)\].
     */
    private static String configuration(String url, String token) {
        return ("{'formData':{'logType':'alerts','timeToGoBack':'last_2h_7200000','apiToken':'" + token + "',"
                + "'numberRetries':'2','MillisToWaitBeforeRetrying':'10'},"
                + "'logTypes':[{'id':'alerts','name':'Alerts','serviceType':'api'}],"
                + "'simplePluginConfigs':{'api':{'callType':'GET','placeHolderCharacter':'#',"
                + "'basicCallUrlFormat':'" + url + "/events','paramsFormatMap':{'from':'#startTime#','to':'#endTime#','limit':'#limit#'},"
                + "'headersFormatMap':{'Authorization':'Bearer #apiToken#'},"
                + "'dateTimeFormat':'yyyy-MM-dd HH:mm:ss.SSS','validTimeFrameToGoBackInSeconds':86400,'initialTimeFrameForPullingInSeconds':3600,'requestLimit':1,"
                + "'timeFieldByType':{'alerts':[{'path':'time'}]},'idFieldByType':{'alerts':[{'path':'id'}]},"
                + "'pathToSingleRecordFromInitialResponse':'^events\\\\[\\\\d+\\\\]\\\\.','indexOfRecordPattern':'\\\\[(\\\\d+)\\\\]',"
                + "'identificationStringFormat':'api-#logType#',"
                + "'errorHandling':[{'errorCode':'429','handleBy':'RETRY','errorMessage':'rate limited'},"
                + "{'errorCode':'401','handleBy':'ALERT','errorMessage':'token refused'}]}}}").replace('\'', '"');
    }
}
