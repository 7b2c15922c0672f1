import java.io.IOException;

/**
 * A map event: conditions that must all hold, then actions run one after another.
 *
 * A .trg file holds a byte count of triggers; each trigger is a byte count of conditions, each
 * condition a type byte, a byte count of arguments and those argument bytes, then the actions in
 * the same form. GameCanvas.checkTrigger and runTriggerAction say what each type and argument is.
 */
public final class Trigger
{
    public byte[]   conditionTypes;
    public byte[][] conditionArgs;
    public byte[]   actionTypes;
    public byte[][] actionArgs;

    /** Every action has run: runTriggers marks a spent action -1. */
    public final boolean isFinished()
    {
        for (int i = 0; i < actionTypes.length; i++)
            if (actionTypes[i] != -1) return false;
        return true;
    }

    /** Reads every trigger of a .trg file in the data archive. */
    public static Trigger[] loadAll(String path) throws IOException
    {
        DataReader r = new DataReader(GameCanvas.pakMain.openStream(path));
        Trigger[] all = new Trigger[r.nextByte()];
        for (int i = 0; i < all.length; i++)
        {
            all[i] = new Trigger();
            all[i].conditionTypes = new byte[r.nextByte()];
            all[i].conditionArgs  = readList(r, all[i].conditionTypes);
            all[i].actionTypes    = new byte[r.nextByte()];
            all[i].actionArgs     = readList(r, all[i].actionTypes);
        }
        r.close();
        return all;
    }

    /** Fills types with each entry's type byte and returns each entry's arguments. */
    private static byte[][] readList(DataReader r, byte[] types) throws IOException
    {
        byte[][] args = new byte[types.length][];
        for (int i = 0; i < types.length; i++)
        {
            types[i] = r.nextByte();
            args[i]  = new byte[r.nextByte()];
            r.read(args[i]);
        }
        return args;
    }
}
