/*
 * System information values kept by key in the order they were first added. The unit's severity
 * rises to the highest severity of any value added and is never lowered here. Every access is
 * synchronized on the object.
 */
package zalmerio.eye.system.health.repository.info;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import zalmerio.eye.system.health.SystemHealthRepositoryData;

/** A unit of system information: its values by key; the summary lists the ones shown in it. */
public class SystemHealthRepositorySystemInfoProperties extends SystemHealthRepositoryData
{
	private static final long serialVersionUID = 1L;

	protected final Map<String, SystemHealthRepositorySystemProperty> properties = new LinkedHashMap<>();

	public SystemHealthRepositorySystemInfoProperties(String key)
	{
		super(key);
	}

	public synchronized void addProperty(SystemHealthRepositorySystemProperty property)
	{
		// A value with an existing key replaces the old one but keeps its place; severity stays
		// even if the replacement is milder.
		properties.put(property.getKey(), property);
		if(property.getSeverity() > severity) severity = property.getSeverity();
	}

	public synchronized SystemHealthRepositorySystemProperty getProperty(String key)
	{
		return properties.get(key);
	}

	@Override
	public synchronized String getSummary()
	{
		// Shown values "CPU: 4" and "OS: Linux" give "CPU: 4, OS: Linux"; with none shown the
		// summary is empty.
		return properties.values().stream().filter(SystemHealthRepositorySystemProperty::isShowInSummary).map(SystemHealthRepositorySystemProperty::getSummary)
				.collect(Collectors.joining(", "));
	}
}
