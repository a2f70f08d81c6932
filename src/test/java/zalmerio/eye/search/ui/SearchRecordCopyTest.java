/*
 * Covers two behaviours: cloning a search result record gives the copy its own UI data with the
 * same content, and a data query's parsing info returns its search string as the simple filter.
 */
package zalmerio.eye.search.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import zalmerio.eye.search.query.DataSearchQuery;

class SearchRecordCopyTest
{
	@Test
	void cloneGetsItsOwnUiDataAndLeavesTheOriginalsInPlace()
	{
		SearchResultRecord record = new SearchResultRecord();
		record.setLogId("log1");
		SearchResultUIData ui = record.getUiData();
		ui.setRecordDisplayHtml("<b>x</b>");

		SearchResultRecord copy = (SearchResultRecord) record.clone();
		// The original keeps its UI data object, while the copy gets a different one that holds
		// the same HTML.
		assertSame(ui, record.getUiData());
		assertNotSame(ui, copy.getUiData());
		assertEquals("<b>x</b>", copy.getUiData().getRecordDisplayHtml());
		// Clearing the original's display data does not touch the copy's HTML.
		record.clearUIDisplayData();
		assertEquals("<b>x</b>", copy.getUiData().getRecordDisplayHtml());
	}

	@Test
	void parsingInfoCarriesTheSearchStringAsSimpleFilter()
	{
		DataSearchQuery query = new DataSearchQuery();
		query.setSearchString("error and status=500");
		assertEquals("error and status=500", query.getParsingInfo().getSimpleFilter());
	}
}
