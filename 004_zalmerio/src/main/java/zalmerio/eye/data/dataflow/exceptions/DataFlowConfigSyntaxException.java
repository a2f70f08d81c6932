package zalmerio.eye.data.dataflow.exceptions;

/**
 * Unchecked: a data-flow component configuration does not follow its syntax.
 */
public class DataFlowConfigSyntaxException extends DataFlowRuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Message only, with no cause attached.
	 */
	public DataFlowConfigSyntaxException(String message) {
		super(message);
	}
}
