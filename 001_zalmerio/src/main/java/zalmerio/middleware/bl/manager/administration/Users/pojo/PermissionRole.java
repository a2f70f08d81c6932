package zalmerio.middleware.bl.manager.administration.Users.pojo;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A role a user holds on an object (roles are equal by name). */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PermissionRole implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String name;
}
