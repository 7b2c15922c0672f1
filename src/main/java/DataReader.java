import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads the game's data files: big-endian numbers and UTF-8 text lines.
 */
public final class DataReader
{
    private InputStream in;

    public DataReader(InputStream in)
    {
        this.in = in;
    }

    /** Reads one byte as 0 to 255, or -1 at the end of the stream. */
    public final int read() throws IOException
    {
        return in.read();
    }

    /** Fills the whole array; a stream that ends first throws. */
    public final void read(byte[] buf) throws IOException
    {
        int done = 0, n;
        while (done < buf.length)
        {
            if ((n = in.read(buf, done, buf.length - done)) < 0)
                throw new IOException("unexpected end of data");
            done += n;
        }
    }

    /** Skips exactly n bytes; a stream that ends first throws. */
    public final void skip(long n) throws IOException
    {
        long done;
        while (n > 0)
        {
            // A skip that moves nothing is tried as a read, which tells the end of the stream.
            if ((done = in.skip(n)) <= 0)
            {
                nextByte();
                done = 1;
            }
            n -= done;
        }
    }

    public final byte nextByte() throws IOException
    {
        int b = in.read();
        if (b < 0) throw new IOException("unexpected end of data");
        return (byte)b;
    }

    /** Unsigned 16 bits. */
    public final int nextWord() throws IOException
    {
        return ((nextByte() & 0xFF) << 8) | (nextByte() & 0xFF);
    }

    public final short nextShort() throws IOException
    {
        return (short)nextWord();
    }

    public final int nextInt() throws IOException
    {
        return (nextWord() << 16) | nextWord();
    }

    /** Reads a line of UTF-8 text without its line end; null at the end of the stream. */
    public final String nextLine() throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b = in.read();
        if (b < 0) return null;
        while (b >= 0 && b != '\n')
        {
            if (b != '\r') line.write(b);
            b = in.read();
        }
        return new String(line.toByteArray(), "UTF-8");
    }

    public final void close() throws IOException
    {
        in.close();
    }

    /** Splits at every separator, e.g. "1,,2" gives "1", "" and "2". */
    public static String[] split(String s, char separator)
    {
        Vector parts = new Vector();
        int start = 0, end;
        while ((end = s.indexOf(separator, start)) >= 0)
        {
            parts.addElement(s.substring(start, end));
            start = end + 1;
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
