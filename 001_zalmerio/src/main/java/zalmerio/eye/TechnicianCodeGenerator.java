/*
 * Derives a daily code from a secret stored under the installation root. The first call writes 32
 * random bytes there, Base64-encoded. Each call signs the machine uid, a "|" and today's local
 * date with HMAC-SHA256 under that secret. While the key file stays, one machine gets the same
 * code all day, and the code changes when the date does.
 */
package zalmerio.eye;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import zalmerio.config.Configuration;

/**
 * The code of the day that turns technician mode on (property itmCode) for this node, keyed by this installation's
 * secret (made once, kept in conf/secure/technician.key).
 */
public class TechnicianCodeGenerator
{
	public static final String KEY_FILE = "conf/secure/technician.key";

	/**
	 * synchronized so that two first calls in this JVM do not both create and write the key file.
	 */
	public static synchronized String generateCode()
	{
		try
		{
			File keyFile = new File(Configuration.ZALMERIO_ROOT_PATH, KEY_FILE);
			if(!keyFile.exists())
			{
				byte[] secret = new byte[32];
				new SecureRandom().nextBytes(secret);
				keyFile.getParentFile().mkdirs();
				Files.writeString(keyFile.toPath(), Base64.getEncoder().encodeToString(secret));
			}
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(Base64.getDecoder().decode(Files.readString(keyFile.toPath()).trim()), "HmacSHA256"));
			byte[] digest = mac.doFinal((Configuration.getMachineNameUid() + "|" + LocalDate.now()).getBytes(StandardCharsets.UTF_8));
			StringBuilder code = new StringBuilder();
			// Only the first 8 digest bytes are used, each as two lowercase hex digits, so the
			// code is always 16 characters.
			for(int i = 0; i < 8; i++) code.append(String.format("%02x", digest[i]));
			return code.toString();
		}
		catch(Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
