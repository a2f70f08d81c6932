// Stand-in for the websina licence library (com.websina.util), which no package registry serves.
package com.websina.util;

/** Hex text to bytes. */
public class ByteHex
{
	public static byte[] convert(String hex)
	{
		String s = hex.trim();
		if(s.length() % 2 != 0) throw new IllegalArgumentException("Odd hex length");
		byte[] bytes = new byte[s.length() / 2];
		for(int i = 0; i < bytes.length; i++) bytes[i] = (byte)Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}
}
