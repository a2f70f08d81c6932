package zalmerio.eye.verifiers;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.ZalmerioNode;

/** A monitor (verifier) of conf/verifiers: its id, name and parent monitor folder. */
@Getter
@Setter
public class Verifier implements ZalmerioNode
{
	protected String id;
	protected String name;
	/**
	 * Null for a monitor with no parentId attribute, as VerifierManager reads it.
	 */
	protected String parentId;
}
