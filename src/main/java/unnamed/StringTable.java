/*
 * Loads an array of UTF-8 strings from a stream: a packed count, then each string as a packed byte
 * length followed by that many bytes. Any exception makes load return null. getString returns an
 * empty string for an out-of-range index.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public final class StringTable
{
	private String[] strings;

	private StringTable() {}

	public final String getString(int index)
	{
		return index >= 0 && index < strings.length? strings[index] : "";
	}

	public static StringTable load(InputStream input)
	{
		try
		{
			StringTable table = new StringTable();

			int count;
			count = ResourceLoader.readPackedInt(input);
			table.strings = new String[count];

			for (int i = 0; i < table.strings.length; i++) {
				byte[] ba;
				int length = ResourceLoader.readPackedInt(input);
				ba = new byte[length];
				new DataInputStream(input).readFully(ba);
				table.strings[i] = new String(ba, "UTF-8");
			}

			return table;
		} catch (Exception e) {
			return null;
		}
	}
}
