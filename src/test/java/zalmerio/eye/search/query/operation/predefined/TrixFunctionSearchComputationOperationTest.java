/*
 * Feeds a trix configuration as JSON to the operation, then checks the complex event info it
 * fills, the output columns it declares for an input set, and the function it builds. A
 * serialization round trip then checks that a copied operation's function rebuilds the info from
 * the operation data.
 */
package zalmerio.eye.search.query.operation.predefined;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zalmerio.TestRoot;
import zalmerio.eye.search.computation.function.complexevent.trix.SearchDataComputationTrixFunction;
import zalmerio.eye.search.data.impl.complexevent.ComplexEventInfo;

class TrixFunctionSearchComputationOperationTest
{
	@BeforeAll
	static void root()
	{
		TestRoot.init();
	}

	@Test
	void trixConfigFillsTheInfoDeclaresCepColumnsAndBuildsTheFunction() throws Exception
	{
		TrixFunctionSearchComputationOperation operation = new TrixFunctionSearchComputationOperation();
		// The JSON gives strong, weak and name columns, a 60000 ms limit from start, start and end
		// rules, a parallel flag, one column enrichment and the default enrichments.
		operation.setOperationData("{\"trix\":{\"strong\":[\"sessionId\"],\"weak\":[\"ip\"]},\"cepNode\":{\"name\":[\"action\"]},"
				+ "\"timeframe\":{\"limitFromStart\":60000},\"startRule\":\"action=login\",\"endRule\":\"action=logout\","
				+ "\"runOnDataInParallel\":\"true\",\"enrichments\":{\"user\":{\"type\":\"column\"}},\"defaultEnrichments\":{\"logInfoKey\":{}}}");
		// updateData parses the operation data into the complex event info that the assertions
		// read.
		operation.updateData();

		ComplexEventInfo info = operation.getComplexEventInfo();
		assertEquals(Set.of("sessionId"), info.getStrongColumnNameQueries());
		assertEquals(Set.of("ip"), info.getWeakColumnNameQueries());
		assertEquals(Set.of("action"), info.getNameColumnNameQueries());
		assertEquals("action=login", info.getStartCondition());
		assertEquals(60000, info.getLimitTimeFromStart());
		assertTrue(info.isRunParallel() && info.isSupportTimeFrames());
		// The enrichment column names come out prefixed with "cep.meta." in this order: groups,
		// name, type, user.
		assertEquals("[cep.meta.groups, cep.meta.name, cep.meta.type, cep.meta.user]",
				info.getEnrichments().stream().map(ComplexEventInfo.EnrichmentPojo::columnName).toList().toString());

		Set<String> output = new TreeSet<>();
		operation.validateQueryOperarion(Set.of("action"), output);
		assertTrue(output.containsAll(Set.of("action", "cep.eventscount", "cep.timediff.count", "cep.meta.user", "cep.meta.name.count")), output.toString());
		// The expected size works out to 1 + 24 + 8 = 33 columns: the input column action plus 32
		// columns added by validation.
		assertEquals(1 + 12 * 2 + 4 * 2, output.size());

		// The built function holds the very info instance that the operation filled.
		assertSame(info, ((SearchDataComputationTrixFunction) operation.createSearchDataComputationFunction()).getTrixInfo());

		// a copy sent elsewhere loses the enrichments (transient): the function rebuilds the info from the operation data
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(operation);
		}
		// The Java serialization round trip yields a separate operation object, which has no
		// enrichments.
		TrixFunctionSearchComputationOperation copy = (TrixFunctionSearchComputationOperation) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		ComplexEventInfo rebuilt = ((SearchDataComputationTrixFunction) copy.createSearchDataComputationFunction()).getTrixInfo();
		// The rebuilt info lists its metadata display names without the "cep." prefix.
		assertEquals(Set.of("meta.user", "meta.name", "meta.groups", "meta.type"), Set.copyOf(rebuilt.getMetaDataEnrichment().getListOfAllDisplayNames()));
	}
}
