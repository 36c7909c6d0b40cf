/*
 * Decodes bytes through a NibbleTable: each byte selects a packed 4-bit symbol, the current state
 * nibble times stride plus that symbol picks the next state, and value and count restart whenever
 * the state was zero.
 */
package app.player;

import codec.NibbleTable;

final public class NibbleReader
{
	public Object table;
	public int nibble;
	public int value;
	public int count;

	public NibbleReader (NibbleTable table)
	{
		this.table = table;
		nibble = 0;
	}

	final public int decode (byte data)
	{
		final int p = data & 0xFF;

		final Object temp = table;
		final int sym = (((NibbleTable) temp).bits.data [p >> 3] >> ((p & 7) << 2)) & 15;
		final int pos = nibble * ((NibbleTable) temp).stride + sym;

		if (nibble == 0)
		{
			count = 0;
			value = ((NibbleTable) temp).symbols[sym];
		}

		nibble = (((NibbleTable) temp).values.data [pos >> 3] >> ((pos & 7) << 2)) & 15;
		++count;

		return nibble;
	}
}
