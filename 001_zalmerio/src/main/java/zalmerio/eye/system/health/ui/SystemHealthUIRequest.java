package zalmerio.eye.system.health.ui;

import lombok.Getter;
import lombok.Setter;
import zalmerio.config.Configuration;

/** A request for the system health screen of a node: the node and the id suffix of the widget tables being written. */
@Getter
@Setter
public class SystemHealthUIRequest
{
	/**
	 * Defaults to the machine name uid of this server.
	 */
	protected String machineNameUid = Configuration.getMachineNameUid();
	/**
	 * Empty by default, so table ids get no suffix unless one is set.
	 */
	protected String widgetTableIdSuffix = "";
}
