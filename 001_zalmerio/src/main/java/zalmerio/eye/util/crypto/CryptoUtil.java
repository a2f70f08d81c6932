package zalmerio.eye.util.crypto;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import com.websina.util.ByteHex;

/** Cryptography helpers. */
public class CryptoUtil
{
	/** The text of a hex RSA message encrypted with the private key, decrypted with the hex X.509 public key. */
	public static String decryptRSAMessage(String hexMessage, String hexPublicKey) throws Exception
	{
		// The key is the hex of an X.509 (SubjectPublicKeyInfo) encoded RSA public key.
		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(ByteHex.convert(hexPublicKey)));
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		// One RSA block only: input longer than the key size fails in doFinal. The plain bytes are
		// read as UTF-8.
		return new String(cipher.doFinal(ByteHex.convert(hexMessage)), StandardCharsets.UTF_8);
	}
}
