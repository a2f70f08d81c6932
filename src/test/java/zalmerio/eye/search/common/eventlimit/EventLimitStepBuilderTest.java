package zalmerio.eye.search.common.eventlimit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zalmerio.TestRoot;
import zalmerio.eye.search.common.SearchDataRequest;

class EventLimitStepBuilderTest
{
	/**
	 * HOUR and DAY are in milliseconds, as are START and every step compared below.
	 */
	static final long HOUR = 3600_000L, DAY = 24 * HOUR, START = 1_767_225_600_000L;

	@BeforeAll
	static void root() throws Exception
	{
		TestRoot.init();
		// as many results as RAM allows, at most 100 per log
		TestRoot.customProperties("complexQuery.searchLimitation.calculateStep.enabled=true", "complexQuery.searchLimitation.calculateStep.maxResultsPerGBRam=10000000",
				"complexQuery.searchLimitation.calculateStep.maxResultsPerLog=100");
	}

	@AfterAll
	static void restore() throws Exception
	{
		// Called with no arguments after the class, so the step settings from root() do not reach
		// the test classes run later.
		TestRoot.customProperties();
	}

	/**
	 * The request always asks for a one-day step over two logs; only the limit flag, the current
	 * step and the end time vary.
	 */
	static long step(boolean limited, long currentStep, long end) throws Exception
	{
		SearchDataRequest request = new SearchDataRequest();
		request.setEventLimitApplied(limited);
		request.setStep(DAY);
		request.setQuery("error");
		// Two logs, each capped at 100 results by maxResultsPerLog.
		return EventLimitStepBuilder.builder().request(request).startTime(START).endTime(end).currentStep(currentStep).logsCount(2).build().generateMinStep();
	}

	@Test
	void stepSizedSoThatEachLogKeepsItsLimit() throws Exception
	{
		// 30 days in at most 100 steps: the smallest predefined step that does is 12 hours, finer than the request's day
		assertEquals(12 * HOUR, step(true, 0, START + 30 * DAY));
		// a range the day already cuts finely enough keeps a finer predefined step; a range of many days keeps the day
		assertEquals(HOUR, step(true, DAY, START + 4 * DAY));
		assertEquals(DAY, step(true, DAY, START + 300 * DAY));
		// no event limit: the step stays
		assertEquals(7 * HOUR, step(false, 7 * HOUR, START + 30 * DAY));
	}
}
