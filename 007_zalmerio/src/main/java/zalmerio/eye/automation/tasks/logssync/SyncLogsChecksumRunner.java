/*
 * Computes a checksum with a MessageDigest built from the configuration's algorithm. Callers
 * either call init, feed bytes through update and finish with digest, or call doCheckSum to hash
 * the first bytes of a file. If no digest exists, doCheckSum creates one and drops it afterwards.
 * Updates are ignored while no digest has been created.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.extern.log4j.Log4j;

@Log4j
public class SyncLogsChecksumRunner
{
	@Getter
	@Setter
	@NonNull
	protected SyncLogsChecksumConfiguration config;
	@Getter
	@Setter
	protected byte[] digestBytes = null;
	/**
	 * Null until init succeeds or doCheckSum creates it; set back to null by dispose.
	 */
	protected MessageDigest	md = null;
    /**
	 * Constructor
	 * @param config
	 */
	public SyncLogsChecksumRunner(@NonNull SyncLogsChecksumConfiguration config)
	{
		this.config = config;
	}

	public boolean init()
	{
		try 
		{
			// Fails for an algorithm name the JCA providers do not support, leaving md null.
			md = MessageDigest.getInstance(config.getAlgorithm());
			return true;
		} catch (NoSuchAlgorithmException e) 
		{
			log.error("No Such Algorithm " + config.getAlgorithm(),e);
		}
		return false;
	}

	public void update(byte[] bytes)
	{
		if(md != null)
			md.update(bytes);
	}

	public void update(byte[] bytes, int offset, int len)
	{
		if(md != null)
			md.update(bytes, offset, len);
	}

	/**
	 * MessageDigest.digest also resets the digest, so the next update starts a new checksum;
	 * without init this returns null.
	 */
	public byte[] digest()
	{
		if(md != null)
			digestBytes = md.digest();
		else
			digestBytes = null;
		
		if(digestBytes != null && digestBytes.length > 0)
		{
			byte[] result = new byte[digestBytes.length];
			// The result is a fresh copy, which is both stored in digestBytes and returned.
			System.arraycopy(digestBytes, 0, result, 0, result.length);
			digestBytes = result;
		}
		return digestBytes;
	}
	/**
	 * Calculate the checksum of the first len bytes of the file
	 * @param f
	 * @param len
	 */
	public byte[] doCheckSum(File f, long len)
	{
		// a digest created here is released once the checksum is done
		boolean isLocalChecksum = (md == null);
		// A len of zero or less returns null without creating a digest.
		if(len > 0 && (md != null || init()))
		{
			try (FileInputStream fis = new FileInputStream(f))
			{
				byte[] buffer = new byte[1024];
				int numRead = 0;
				long totalRead = 0;
				while (numRead != -1 && totalRead < len) 
				{
					numRead = fis.read(buffer);
					if (numRead > 0)
					{
						long newRead = totalRead + numRead;
						// A read crossing len hashes only the remainder; for len 1500 the first
						// read adds 1024 and the second adds 476. A file shorter than len ends at
						// -1 and is hashed whole.
						if(newRead > len)
						{
							numRead = (int)(len - totalRead);
							update(buffer, 0, numRead);
							totalRead = len;
							break;
						}
						else
						{
							update(buffer, 0, numRead);
							totalRead += numRead;
						}
					}
				} 
			} catch (Exception e) 
			{
				log.error(e.getMessage(),e);
				// Resetting drops all bytes hashed so far, including those a caller added through
				// update before this call.
				md.reset();
				digestBytes = null;
				if(isLocalChecksum)
				{
					md  	= null;
				}
				return null;
			} 
			
			byte[] result = digest();
			if(isLocalChecksum)
			{
				md  	= null;
			}
			return result;
		}
		else
			return null;
	}

	public void dispose()
	{
		if(md != null)
			md = null;
	}
}
