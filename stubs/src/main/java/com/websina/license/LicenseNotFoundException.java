// Stand-in for the websina licence library (com.websina.license), which no package registry serves.
package com.websina.license;

/** The licence file does not exist or cannot be read. */
public class LicenseNotFoundException extends Exception
{
	public LicenseNotFoundException(String message)
	{
		super(message);
	}
}
