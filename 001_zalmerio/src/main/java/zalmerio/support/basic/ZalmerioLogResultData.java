package zalmerio.support.basic;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;

/** The internal logs found, by log id. */
@Getter
public class ZalmerioLogResultData
{
	/**
	 * Keeps the logs in the order they were added.
	 */
	protected final Map<String, ZalmerioLogInfo> logsData = new LinkedHashMap<>();
}
