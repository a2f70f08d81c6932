// Stand-in for the websina licence library (com.websina.license), which no package registry serves.
package com.websina.license;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/** Checks a DSA (SHA1withDSA) signature of a text with an X.509-encoded public key. */
public class SignatureUtil
{
	public static boolean verify(String data, byte[] signature, byte[] publicKey) throws GeneralSecurityException
	{
		PublicKey key = KeyFactory.getInstance("DSA").generatePublic(new X509EncodedKeySpec(publicKey));
		Signature verifier = Signature.getInstance("SHA1withDSA");
		verifier.initVerify(key);
		verifier.update(data.getBytes(StandardCharsets.UTF_8));
		return verifier.verify(signature);
	}
}
