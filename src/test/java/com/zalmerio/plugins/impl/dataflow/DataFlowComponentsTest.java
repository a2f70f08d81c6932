/*
 * Each test gets a dataflow component from the plugin's factory through PluginHost. It inits the
 * component with a JSON configuration, applies it to an event built here, and checks the status,
 * the event and its result. All requests share one static DataFlowContext, whose extractor is set
 * once before the tests. Configurations are written with single quotes and turned into JSON by
 * json(). JSON text nested inside a configuration is therefore written with an escaped single
 * quote, which becomes an escaped double quote.
 */
package com.zalmerio.plugins.impl.dataflow;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmerio.plugins.common.interfaces.dataflow.DataFlowComponent;
import com.zalmerio.plugins.common.interfaces.dataflow.DataFlowComponentFactory;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyStatus;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowContext;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DefaultDataFlowEventExtractor;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowMultiEvent;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitRequest;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalmerio.plugins.impl.PluginHost;
import com.zalmerio.plugins.impl.dataflow.transformers.kiteworks.rules.output.KiteworksRuleOutput;

import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zalmerio.eye.data.dataflow.event.DefaultDataFlowEvent;
import zalmerio.eye.data.dataflow.exceptions.DataFlowConfigSyntaxException;
import zalmerio.eye.data.dataflow.util.complex.TransactionDataFlowEvent;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelRoutineEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionEvent;

/**
 * each component of plugin dataflow_component, created by the plugin host, inits then applies on made events;
 * QRadar and Kiteworks read the plugin's shipped templates.
 */
class DataFlowComponentsTest {

	static final String PKG = "com.zalmerio.plugins.impl.dataflow.";

	static DataFlowContext context = new DataFlowContext();

	@BeforeAll
	static void extractor() {
		context.setDataExtractor(new DefaultDataFlowEventExtractor());
	}

	static JSONObject json(String s) throws Exception {
		return (JSONObject) new JSONParser().parse(s.replace('\'', '"'));
	}

	/** An event of columns user, action and size (null), from log 7 "Access" of app tag "web". */
	static DataFlowEvent event(String logType) throws Exception {
		// ext.log id, ext.log and ext.apptag reappear below as the CEF header fields 7, Access and
		// web.
		DataFlowEvent event = new DefaultDataFlowEvent();
		event.setMeta(json("{'columns':[{'name':'user'},{'name':'action'},{'name':'size'}],'ftypes':{},"
				+ "'exts':{'ext.log id':'7','ext.log':'Access','ext.apptag':'web','ext.logtype':'" + logType + "'}}"));
		// eventData holds no size, so the size column reads as null.
		event.setData(json("{'eventData':{'user':'alice','action':'login'},'origData':{}}"));
		event.setResult("alice login");
		return event;
	}

	/** The host makes the plugin's factory for the class; the factory makes the component. */
	static DataFlowComponent create(String className) throws Exception {
		// The JSON names the component after its class and gives its full class name under PKG;
		// the factory is then called with null.
		return ((DataFlowComponentFactory) PluginHost.create("dataflow_component", "{\"name\":\"" + className + "\",\"class\":\"" + PKG
				+ className + "\"}")).createDataFlowComponent(null);
	}

	static DataFlowComponent component(String className, String conf) throws Exception {
		DataFlowComponent component = create(className);
		// A failed init fails the test here, so callers only get a ready component.
		assertTrue(init(component, conf));
		return component;
	}

	static boolean init(DataFlowComponent component, String conf) throws Exception {
		return component.init(new DataFlowComponentInitRequest(context, json(conf))).isOK();
	}

	/**
	 * Each call builds and inits a new component, so no component state carries over between
	 * applies.
	 */
	static DataFlowApplyResponse apply(String className, String conf, DataFlowEvent event) throws Exception {
		DataFlowApplyRequest request = new DataFlowApplyRequest();
		request.setContext(context);
		request.setEvent(event);
		return component(className, conf).apply(request);
	}

	/**
	 * Replaces the event's result with the given text, requires Continue, and returns the result
	 * of the event that comes back.
	 */
	static Object result(String className, String conf, String result) throws Exception {
		DataFlowEvent event = event("windows");
		event.setResult(result);
		DataFlowApplyResponse response = apply(className, conf, event);
		assertEquals(DataFlowApplyStatus.Continue, response.getApplyStatus());
		return response.getEvent().getResult();
	}

	@Test
	void cef() throws Exception {
		// The header name comes from column action and the severity is the fixed 5. Extension
		// suser comes from column user, and act is formatted "%s by %s" from action, then user.
		String configuration = "{'headers':{'name':{'column':'action'},'severity':{'value':'5'}},'extensions':[{'extension':'suser','column':'user'},"
				+ "{'extension':'act','format':'%s by %s','items':[{'column':'action'},{'column':'user'}]}]}";
		// The header fields are version 0, vendor Access, product web, an empty device version, id
		// 7, name login and severity 5. addOriginalEvent appends the event result as the last
		// extension.
		assertEquals("CEF:0|Access|web||7|login|5|suser=alice act=login by alice original=alice login", result("transformers.cef.CefTransformer",
				"{'addOriginalEvent':true,'configuration':'" + configuration.replace("'", "\\'") + "'}", "alice login"));
	}

	@Test
	void qradarFormatsWithTheShippedTemplate() throws Exception {
		// With formatterId auto, the shipped template names the event after the log (Access) and
		// uses severity 0. It lists every column, with the null size as an empty value.
		assertEquals("CEF:0|Access|web||7|Access|0|user=alice action=login size=", apply("transformers.qradar.QRadarTransformer",
				"{'formatterId':'auto'}", event("windows")).getEvent().getResult());
		DataFlowApplyRequest request = new DataFlowApplyRequest();
		request.setContext(context);
		request.setEvent(event("windows"));
		DataFlowComponent qradar = component("transformers.qradar.QRadarTransformer", "{'formatterId':'none'}");
		// The none formatter still inits successfully, but applying it throws.
		assertThrows(RuntimeException.class, () -> qradar.apply(request));
	}

	@Test
	void json() throws Exception {
		Object result = result("transformers.JsonTransformer",
				"{'jsonConfType':'tree','structure':'{\\'who\\':{\\'name\\':\\'user\\'},\\'what\\':\\'action\\'}'}", "x");
		// Compared as parsed JSON so key order does not matter; the tree maps who.name to column
		// user and what to column action.
		assertEquals(json("{'who':{'name':'alice'},'what':'login'}"), json(result.toString()));
	}

	@Test
	void delimitedLeavesOutNullsWithoutATrailingDelimiter() throws Exception {
		// size is null and includeNulls is false, so size is dropped and the text ends after login
		// with no delimiter.
		assertEquals("user=alice,action=login", result("transformers.DelimitedTransformer", "{'includeKeys':true,'includeNulls':false}", "x"));
	}

	@Test
	void format() throws Exception {
		// ${user} and ${action} take column values, and [XPLG_RESULT_KEY] takes the event result.
		assertEquals("alice did login (alice login)", result("transformers.FormatTransformer",
				"{'formatterType':'xplg','format':'${user} did ${action} ([XPLG_RESULT_KEY])'}", "alice login"));
	}

	@Test
	void escapeChars() throws Exception {
		// After Java and JSON unescaping, the configuration maps the two-character texts
		// backslash-n and backslash-t to | and ;. So the input a\nb\tc\x, with literal
		// backslashes, becomes a|b;c\x, and the unmapped \x stays.
		assertEquals("a|b;c\\x", result("transformers.DataFlowEscapeCharsTransformer", "{'escapes':'\\\\n=|,\\\\t=;'}", "a\\nb\\tc\\x"));
	}

	@Test
	void identityAndReplace() throws Exception {
		assertEquals("user 42 logged", result("transformers.IdentityTransformer", "{}", "user 42 logged"));
		// The pattern reaches the component as \d+, so 42 and 7 each become a single #.
		assertEquals("user # logged #", result("transformers.ReplaceTransformer", "{'replace':'\\\\d+','isRegex':true,'with':'#'}", "user 42 logged 7"));
		// With columnNames, the replacement works only on the named eventData columns: alice
		// becomes aLice and login becomes Login, while the result text is left as it was.
		DataFlowEvent columns = apply("transformers.ReplaceTransformer", "{'replace':'l','with':'L','columnNames':'user, action'}", event("windows")).getEvent();
		assertEquals(json("{'user':'aLice','action':'Login'}"), columns.getData().get("eventData"));
		assertEquals("alice login", columns.getResult());
	}

	@Test
	void configurationsThatDoNotParse() throws Exception {
		// The escape ab=x makes component() throw DataFlowConfigSyntaxException rather than having
		// init report failure.
		assertThrows(DataFlowConfigSyntaxException.class, () -> component("transformers.DataFlowEscapeCharsTransformer", "{'escapes':'ab=x'}"));
		// A CEF configuration that is not JSON makes init report failure instead of throwing.
		assertFalse(init(create("transformers.cef.CefTransformer"), "{'configuration':'{not json'}"));
	}

	@Test
	void filters() throws Exception {
		DataFlowEvent event = event("windows");
		// AcceptAll passes the very same event object through.
		assertSame(event, apply("filters.AcceptAllFilter", "{}", event).getEvent());
		DataFlowApplyResponse none = apply("filters.AcceptNoneFilter", "{}", event);
		assertEquals(DataFlowApplyStatus.Stop, none.getApplyStatus());
		assertNull(none.getEvent());
	}

	@Test
	void kiteworksMakesOneRowPerRuleOfTheShippedRules() throws Exception {
		// A transaction of two routine events, each over one record; each yields one row.
		SearchDataModelTransactionEvent transaction = new SearchDataModelTransactionEvent();
		transaction.getNodes().add(new SearchDataModelRoutineEvent(record("upload", "alice", "/docs/a.txt", "10:00")));
		transaction.getNodes().add(new SearchDataModelRoutineEvent(record("download", "bob", "/x/b.pdf", "10:05")));
		DataFlowApplyResponse response = apply("transformers.kiteworks.KiteworksTransformer", "{}", new TransactionDataFlowEvent(transaction));
		DataFlowMultiEvent rows = (DataFlowMultiEvent) response.getEvent();
		assertEquals(2, rows.getEvents().size());
		// Each row holds the time, user, task and file name, the file name cut from the path.
		assertArrayEquals(new Object[] { "10:00", "alice", "upload", "a.txt" }, (Object[]) rows.getEvents().get(0).getResult());
		assertArrayEquals(new Object[] { "10:05", "bob", "download", "b.pdf" }, (Object[]) rows.getEvents().get(1).getResult());

		transaction.getNodes().remove(1); // a mandatory column without its event drops the rule's row
		response = apply("transformers.kiteworks.KiteworksTransformer", "{}", new TransactionDataFlowEvent(transaction));
		assertEquals(1, ((DataFlowMultiEvent) response.getEvent()).getEvents().size());
	}

	@Test
	void kiteworksOutputWithOrConditionsHasAValueOnlyWhenOneHolds() throws Exception {
		// The output takes the last path segment through the regex, but only when at least one of
		// the OR conditions holds.
		KiteworksRuleOutput file = new ObjectMapper().readValue(("{'type':'regex','column':'path','regex':'([^/]+)$','conditionType':'OR',"
				+ "'conditions':[{'type':'contains','column':'path','value':'.TXT'},{'type':'equals','column':'user','value':'carol'}]}")
				.replace('\'', '"'), KiteworksRuleOutput.class);
		// The contains check on .TXT matches /docs/a.txt, so the match ignores case; user alice is
		// not carol.
		assertEquals("a.txt", file.getData(record("upload", "alice", "/docs/a.txt", "10:00"), Map.of()));
		// Neither b.pdf nor bob meets a condition, so there is no value.
		assertNull(file.getData(record("download", "bob", "/x/b.pdf", "10:05"), Map.of()));
	}

	static SearchDataModelRecordEvent record(String task, String user, String path, String time) {
		SearchDataModelRecordEvent record = new SearchDataModelRecordEvent();
		record.getData().put("task", task);
		record.getData().put("user", user);
		record.getData().put("path", path);
		record.getData().put("time", time);
		return record;
	}
}
