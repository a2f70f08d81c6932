/*
 * Parses dotted version strings into int arrays and orders them numerically, part by part.
 */
package zalmerio.eye.managment;

/** A ZalmeRio version ("4.2", "6", "7.1"), compared number by number. */
public class ZalmerioVersion implements Comparable<ZalmerioVersion>
{
	protected final int[] numbers;

	protected ZalmerioVersion(int[] numbers)
	{
		this.numbers = numbers;
	}

	public static ZalmerioVersion createZalmerioVersion(String version)
	{
		// A null string gives an empty array, which compares equal to "0". A part that is not a
		// number becomes 0, so "4.x" reads as 4.0.
		String[] parts = version == null ? new String[0] : version.trim().split("\\.");
		int[] numbers = new int[parts.length];
		for(int i = 0; i < parts.length; i++)
		{
			try
			{
				numbers[i] = Integer.parseInt(parts[i].trim());
			}
			catch(NumberFormatException e)
			{
				numbers[i] = 0;
			}
		}
		return new ZalmerioVersion(numbers);
	}

	public int compareTo(ZalmerioVersion other)
	{
		// A null version sorts below every version.
		if(other == null) return 1;
		// Missing parts count as 0, so "6" equals "6.0", and "4.10" is greater than "4.9" because
		// 10 > 9.
		for(int i = 0; i < Math.max(numbers.length, other.numbers.length); i++)
		{
			int a = i < numbers.length ? numbers[i] : 0;
			int b = i < other.numbers.length ? other.numbers[i] : 0;
			if(a != b) return Integer.compare(a, b);
		}
		return 0;
	}
}
