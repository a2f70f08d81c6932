/*
 * Encrypts and decrypts text with AES in GCM mode under one key per key file, loaded or generated
 * on first use. Each output is Base64 of a fresh 12-byte IV followed by the ciphertext with its
 * 128-bit tag, and decrypt splits the same layout apart.
 */
package zalmerio.eye.plugin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.zalmerio.plugins.common.interfaces.services.encryption.ZalmeRioEncryptionService;

/**
 * Encrypts plugin secure fields with AES-GCM under this installation's key (made once, kept in the given file).
 */
public class PluginEncryptionService implements ZalmeRioEncryptionService {

	private static final int IV_LENGTH = 12;
	private final File keyFile;
	private SecretKey key;

	public PluginEncryptionService(File keyFile) {
		this.keyFile = keyFile;
	}

	@Override
	public String encrypt(String stringToEncrypt) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		// A new random IV per call, so equal texts give different outputs; GCM needs an IV that is
		// not reused with the same key.
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
		byte[] enc = cipher.doFinal(stringToEncrypt.getBytes(StandardCharsets.UTF_8));
		byte[] out = new byte[iv.length + enc.length];
		System.arraycopy(iv, 0, out, 0, iv.length);
		System.arraycopy(enc, 0, out, iv.length, enc.length);
		return Base64.getEncoder().encodeToString(out);
	}

	@Override
	public String decrypt(String stringToDecrypt) throws Exception {
		byte[] in = Base64.getDecoder().decode(stringToDecrypt);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// The IV is read from the first 12 bytes; a wrong key or altered text makes doFinal throw
		// instead of returning text.
		cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, in, 0, IV_LENGTH));
		return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
	}

	/**
	 * Synchronized so that two first calls cannot each generate and write a different key.
	 */
	private synchronized SecretKey key() throws Exception {
		if (key == null) {
			if (keyFile.exists()) {
				key = new SecretKeySpec(Base64.getDecoder().decode(Files.readString(keyFile.toPath()).trim()), "AES");
			} else {
				KeyGenerator generator = KeyGenerator.getInstance("AES");
				generator.init(256);
				key = generator.generateKey();
				// Missing parent directories are created before the key is written as Base64 text,
				// the form the branch above reads back.
				keyFile.getParentFile().mkdirs();
				Files.writeString(keyFile.toPath(), Base64.getEncoder().encodeToString(key.getEncoded()));
			}
		}
		return key;
	}
}
