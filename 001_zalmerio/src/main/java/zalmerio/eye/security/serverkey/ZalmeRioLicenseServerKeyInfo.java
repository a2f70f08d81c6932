/*
 * Holds a licence's server key and this machine's name uid, and judges the licence valid only when
 * the two are equal; a null key is never valid. The copy constructor keeps the stored result
 * rather than comparing again.
 */
package zalmerio.eye.security.serverkey;

import java.io.Serializable;

import lombok.Getter;

/** The server key of a node-bound licence and whether this node matches it. */
@Getter
public class ZalmeRioLicenseServerKeyInfo implements Serializable
{
	protected final String serverKey;
	protected final String machineNameUid;
	protected final boolean valid;

	public ZalmeRioLicenseServerKeyInfo(String serverKey, String machineNameUid)
	{
		this.serverKey = serverKey;
		this.machineNameUid = machineNameUid;
		this.valid = serverKey != null && serverKey.equals(machineNameUid);
	}

	public ZalmeRioLicenseServerKeyInfo(ZalmeRioLicenseServerKeyInfo info)
	{
		this.serverKey = info.serverKey;
		this.machineNameUid = info.machineNameUid;
		this.valid = info.valid;
	}
}
