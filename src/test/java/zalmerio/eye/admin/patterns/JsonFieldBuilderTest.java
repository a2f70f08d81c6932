package zalmerio.eye.admin.patterns;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zalmerio.TestRoot;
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
		String pattern = "{json:Payload,refIndex=2;!empty;isFlattenArrays=true;maxNumOfItemsInArray=10;maxNumOfJsonTreeDepth=3;,user.name}";
		JsonFieldBuilder builder = new JsonFieldBuilder();
		builder.update(new JsonZalmerioConverter(pattern, 3));
		builder.updatePattern();
		assertEquals("{json:Payload,refIndex=2;!empty;isFlattenArrays=true;maxNumOfItemsInArray=10;maxNumOfJsonTreeDepth=3;,user.name}", builder.getZalmerioPattern());
		assertEquals("", builder.validateFormat());

		JsonFieldBuilder unnamed = new JsonFieldBuilder();
		unnamed.update(new JsonZalmerioConverter("{json:,refName=Message;maxNumOfItemsInArray=50;,}", 1));
		unnamed.updatePattern();
		assertEquals("{json:Text 2,refName=Message;maxNumOfItemsInArray=50;,}", unnamed.getZalmerioPattern());
	}

	@Test
	void formValuesBuildThePatternAndABadRefIndexIsRefused()
	{
		Map<String, String[]> form = new HashMap<>();
		form.put("Name", new String[]{"Body"});
		form.put("Pattern", new String[]{"a.b"});
		form.put("refIndx", new String[]{"4"});
		form.put("maxNumOfItemsInArray", new String[]{"7"});
		JsonFieldBuilder builder = new JsonFieldBuilder();
		builder.updatePatternFromMap(form);
		assertEquals("{json:Body,refIndex=4;maxNumOfItemsInArray=7;,a.b}", builder.getZalmerioPattern());
		assertEquals("", builder.validateFormat());

		form.put("refIndx", new String[]{"x"});
		builder.updatePatternFromMap(form);
		assertEquals("Ref index input value is illegal", builder.validateFormat());
	}
}
