/*
 * A mark on one line whose short type holds bit flags, which the mark collections combine with OR
 * and test with AND. Ordering looks only at the line, so a search finds a line's entry whatever
 * its type. Equality needs both line and type to match.
 */
package textComponent.buffer;

public class MarkInfo implements Comparable
{
    private int line;
    private short type;
    public MarkInfo next;

    public MarkInfo(int line, short type)
    {
        this.line = line;
        this.type = type;
    }

    public int getLine()
    {
        return line;
    }

    public void setLine(int line)
    {
        this.line = line;
    }

    public short getType()
    {
        return type;
    }

    public void setType(short type)
    {
        this.type = type;
    }

    /**
     * Accepts a MarkInfo or an Integer line; any other argument compares as line -1.
     */
    public int compareTo(Object o)
    {
        int ret = 0;
        int argLine = -1;

        if (o instanceof MarkInfo)
        {
            argLine = ((MarkInfo) o).getLine();
        }
        else if (o instanceof Integer)
        {
            argLine = ((Integer) o).intValue();
        }

        if (line < argLine) ret = -1;
        else if (line > argLine) ret = 1;
        else ret = 0;

        return ret;
    }

    public boolean equals(Object obj)
    {
        if (obj instanceof MarkInfo)
        {
            MarkInfo m = (MarkInfo) obj;

            if (m.type == type && m.line == line)
            {
                return true;
            }
        }

        return false;
    }

}
