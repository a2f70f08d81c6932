package zalmerio.eye.data.inputs.io;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** A block of a file's bytes read at a position (point), kept to tell later whether the file still starts/ends alike. */
@Getter
@AllArgsConstructor
public class BlockInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected final long point;
	/**
	 * The array is kept as given, not copied; changing it changes the block.
	 */
	protected final byte[] bytes;
}
