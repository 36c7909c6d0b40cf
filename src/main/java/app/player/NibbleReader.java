package app.player;

import org.mozilla.universalchardet.prober.statemachine.SMModel;

final public class NibbleReader
{
	public Object table;
	public int nibble;
	public int value;
	public int count;

	public NibbleReader (SMModel table)
	{
		this.table = table;
		nibble = 0;
	}

	final public int decode (byte data)
	{
		final Object temp = table;
		// The model unpacks its 4-bit class and state tables itself.
		final int sym = ((SMModel) temp).getClass (data);

		// State 0 starts a new sequence: count restarts and value takes this symbol's entry.
		if (nibble == 0)
		{
			count = 0;
			value = ((SMModel) temp).getCharLen (sym);
		}

		nibble = ((SMModel) temp).getNextState (sym, nibble);
		++count;

		return nibble;
	}
}
