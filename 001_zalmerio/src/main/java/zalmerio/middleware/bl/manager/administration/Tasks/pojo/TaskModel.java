/*
 * A task as the task list shows it; Lombok's @Data gives accessors, equals and hashCode over all
 * six fields, with lastRun and status held as text.
 */
package zalmerio.middleware.bl.manager.administration.Tasks.pojo;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A task as the task list shows it. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TaskModel implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String id;
	protected String name;
	protected String description;
	protected String type;
	protected String lastRun;
	protected String status;
}
