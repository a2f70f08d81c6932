/*
 * Checks JsonFieldBuilder, which turns a JSON column's settings into the text of a {json:...}
 * pattern field. Settings come either from a JsonZalmerioConverter built on an existing pattern or
 * from a map of form values, and updatePattern or updatePatternFromMap must run before
 * getZalmerioPattern returns the new text. validateFormat reports bad input as a message. The last
 * test puts a built field into a log's record pattern and reads the JSON value back from each
 * record.
 */
package zalmerio.eye.admin.patterns;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zalmerio.TestRoot;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.admin.converters.JsonZalmerioConverter;

class JsonFieldBuilderTest
{
	@BeforeAll
	static void root()
	{
		TestRoot.init();
	}

	@Test
	void patternReadBackBuiltAndValidated()
	{
		// Between the name and the JSON path sit options, each ended by a semicolon; the path
		// user.name follows the last comma.
		String pattern = "{json:Payload,refIndex=2;!empty;isFlattenArrays=true;maxNumOfItemsInArray=10;maxNumOfJsonTreeDepth=3;,user.name}";
		JsonFieldBuilder builder = new JsonFieldBuilder();
		builder.update(new JsonZalmerioConverter(pattern, 3));
		builder.updatePattern();
		// Reading the pattern back and building it again gives the same text, options in the same
		// order.
		assertEquals("{json:Payload,refIndex=2;!empty;isFlattenArrays=true;maxNumOfItemsInArray=10;maxNumOfJsonTreeDepth=3;,user.name}", builder.getZalmerioPattern());
		// No validation message is expected for these settings.
		assertEquals("", builder.validateFormat());

		JsonFieldBuilder unnamed = new JsonFieldBuilder();
		unnamed.update(new JsonZalmerioConverter("{json:,refName=Message;maxNumOfItemsInArray=50;,}", 1));
		unnamed.updatePattern();
		// The empty name is filled with a default, "Text 2" for this converter, while the empty
		// path stays empty.
		assertEquals("{json:Text 2,refName=Message;maxNumOfItemsInArray=50;,}", unnamed.getZalmerioPattern());
	}

	@Test
	void formValuesBuildThePatternAndABadRefIndexIsRefused()
	{
		Map<String, String[]> form = new HashMap<>();
		form.put("Name", new String[]{"Body"});
		form.put("Pattern", new String[]{"a.b"});
		// The form key is refIndx, while the pattern field it fills is written refIndex.
		form.put("refIndx", new String[]{"4"});
		form.put("maxNumOfItemsInArray", new String[]{"7"});
		JsonFieldBuilder builder = new JsonFieldBuilder();
		builder.updatePatternFromMap(form);
		// Options with no form value are left out, so only refIndex and maxNumOfItemsInArray
		// appear.
		assertEquals("{json:Body,refIndex=4;maxNumOfItemsInArray=7;,a.b}", builder.getZalmerioPattern());
		assertEquals("", builder.validateFormat());

		form.put("refIndx", new String[]{"x"});
		builder.updatePatternFromMap(form);
		// A reference index that is not a number is refused with this message.
		assertEquals("Ref index input value is illegal", builder.validateFormat());
	}

	@Test
	void jsonColumnOfALogHoldsItsKeyInTheColumnItRefersTo() throws Exception
	{
		JsonFieldBuilder user = new JsonFieldBuilder();
		// refName=Message makes the field read its JSON from the Message column, at user.name.
		user.update(new JsonZalmerioConverter("{json:User,refName=Message;,user.name}", 3));
		user.updatePattern();
		Path dir = Files.createTempDirectory("logs-json");
		Files.write(dir.resolve("users.log"), List.of("2026-01-01 10:00:00 [INFO] {\"user\":{\"name\":\"ann\"}}", "2026-01-01 10:00:01 [INFO] {\"user\":{\"name\":\"bob\"}}"));
		File conf = new File(SiteManagment.LOGS_CONF_DIR, "usersLog.xml");
		conf.getParentFile().mkdirs();
		// The built field is appended after {text:Message}, so the JSON column becomes column
		// index 3.
		Files.writeString(conf.toPath(), "<ZalmeRio version=\"7\"><DataBrowsingManager classKey=\"LogBrowsingManager\" id=\"usersLog\" name=\"users\" timeZone=\"UTC\" recordPattern=\""
				+ "{date:Date,yyyy-MM-dd HH:mm:ss} [{string:Level}] {text:Message}" + user.getZalmerioPattern() + "\" logsDirectory=\"" + dir + "\" logsFileNamePattern=\"*.log\"/></ZalmeRio>");

		RecordsMaskTableModel records = SiteManagment.getInstance().getLogBrowserFromFile(conf).getFirstEntries(2);
		assertEquals("ann", records.getValueAt(0, 3));
		assertEquals("bob", records.getValueAt(1, 3));
	}
}
