package zalmerio.eye;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;

import zalmerio.config.Configuration;

/** The code of the day that turns technician mode on (property itmCode) for this node. */
public class TechnicianCodeGenerator
{
	public static String generateCode()
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("SHA-256")
					.digest((Configuration.getMachineNameUid() + "|" + LocalDate.now()).getBytes(StandardCharsets.UTF_8));
			StringBuilder code = new StringBuilder();
			// The first 4 digest bytes as two lowercase hex digits each give an 8 character code.
			for(int i = 0; i < 4; i++) code.append(String.format("%02x", digest[i]));
			return code.toString();
		}
		catch(Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
