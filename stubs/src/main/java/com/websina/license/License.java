// Stand-in for the websina licence library (com.websina.license), which no package registry serves.
package com.websina.license;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A licence file: lines Key=Value. The signed text (format) is every line but the Signature one, in file order, each
 * ended by a new line; the Signature value is the hex signature of that text.
 */
public class License
{
	protected final Map<String, String> features = new LinkedHashMap<>();

	public static License loadLicense(File file) throws LicenseNotFoundException
	{
		if(file == null || !file.isFile()) throw new LicenseNotFoundException("License file not found: " + file);
		License license = new License();
		try
		{
			for(String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
			{
				int index = line.indexOf('=');
				if(line.trim().isEmpty() || index <= 0) continue;
				license.features.put(line.substring(0, index).trim(), line.substring(index + 1).trim());
			}
		}
		catch(IOException e)
		{
			throw new LicenseNotFoundException("License file cannot be read: " + file + ": " + e.getMessage());
		}
		return license;
	}

	public String getFeature(String key)
	{
		return features.get(key);
	}

	public String getExpiration()
	{
		return getFeature("Expiration");
	}

	public String getSignature()
	{
		return getFeature("Signature");
	}

	public String format()
	{
		StringBuilder text = new StringBuilder();
		for(Map.Entry<String, String> e : features.entrySet())
		{
			if(!e.getKey().equals("Signature")) text.append(e.getKey()).append('=').append(e.getValue()).append('\n');
		}
		return text.toString();
	}
}
