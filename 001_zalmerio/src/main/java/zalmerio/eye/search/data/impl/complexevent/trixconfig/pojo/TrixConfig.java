package zalmerio.eye.search.data.impl.complexevent.trixconfig.pojo;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** The keys a trix joins events by: strong columns must match, weak columns link events that lack a strong key. */
@Getter
@Setter
public class TrixConfig {

	/**
	 * Copied into sets, so their order and any repeats are lost.
	 */
	protected List<String> strong;
	protected List<String> weak;
}
