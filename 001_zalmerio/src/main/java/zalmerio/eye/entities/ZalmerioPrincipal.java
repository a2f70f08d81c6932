package zalmerio.eye.entities;

import java.io.Serializable;
import java.security.Principal;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@AllArgsConstructor
public class ZalmerioPrincipal implements Principal, Serializable {

	private static final long serialVersionUID = 1L;

	@Getter
	@Setter
	protected String name;
}
