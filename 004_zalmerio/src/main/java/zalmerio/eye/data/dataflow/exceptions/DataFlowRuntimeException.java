package zalmerio.eye.data.dataflow.exceptions;

/**
 * Unchecked failure while a data flow runs (a component could not be built or applied).
 */
public class DataFlowRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Message only. Catching this also catches DataFlowConfigSyntaxException.
	 */
	public DataFlowRuntimeException(String message) {
		super(message);
	}
}
