package textComponent.buffer;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds bookmarks and breakpoints in the order they were added, one MarkInfo per mark; marks on
 * the same line stay separate and their types are never OR-ed.
 */
public class TimeOrderCollection implements MarkCollection
{
    private List marks = new ArrayList();

    /**
     * A mark equal to one already stored (same line and type) is not added twice.
     */
    public void addMark(MarkInfo info)
    {
        if (info != null && !marks.contains(info)) marks.add(info);
    }

    public void removeMark(MarkInfo info)
    {
        marks.remove(info);
    }

    public boolean isMarkExist(MarkInfo info)
    {
        return marks.contains(info);
    }

    /**
     * endLine is inclusive; the stored marks are returned in the order added, or null when none
     * is in range.
     */
    public List getMarkLineInRange(int startLine, int endLine)
    {
        List list = null;

        for (int i = 0; i < marks.size(); i++)
        {
            MarkInfo m = (MarkInfo) marks.get(i);

            if (m.getLine() >= startLine && m.getLine() <= endLine)
            {
                if (list == null) list = new ArrayList();
                list.add(m);
            }
        }

        return list;
    }

    /**
     * Counts the marks that have every bit of type.
     */
    public int getMarkCount(short type)
    {
        int count = 0;

        for (int i = 0; i < marks.size(); i++)
        {
            if (NormalMarkCollection.isTypeExist( (MarkInfo) marks.get(i), type)) count++;
        }

        return count;
    }

    public void clearMarks(short type)
    {
        for (int i = marks.size() - 1; i >= 0; i--)
        {
            if (NormalMarkCollection.isTypeExist( (MarkInfo) marks.get(i), type)) marks.remove(i);
        }
    }

    public void clearAllMarks()
    {
        marks.clear();
    }

    /**
     * Returns the first mark added with exactly this type, or null.
     */
    public MarkInfo searchFromType(short type)
    {
        for (int i = 0; i < marks.size(); i++)
        {
            MarkInfo m = (MarkInfo) marks.get(i);

            if (m.getType() == type) return m;
        }

        return null;
    }

    public void contentInserted(int startLine, int numLines)
    {
        if (numLines > 0)
        {
            // A mark on startLine itself stays put.
            for (int i = 0; i < marks.size(); i++)
            {
                MarkInfo m = (MarkInfo) marks.get(i);

                if (m.getLine() > startLine) m.setLine(m.getLine() + numLines);
            }
        }
    }

    /**
     * In mode, bit 1 means startLine itself is removed and bit 2 means the end line
     * (startLine + numLines) is; a surviving end line merges into startLine.
     */
    public void contentRemoved(int startLine, int numLines, short mode)
    {
        if (numLines < 0 || (numLines == 0 && (mode & 1) != 1)) return;

        int endLine = startLine + numLines;

        for (int i = marks.size() - 1; i >= 0; i--)
        {
            MarkInfo m = (MarkInfo) marks.get(i);
            int line = m.getLine();

            if (line < startLine) continue;

            if ( (line == startLine && (mode & 1) == 1) ||
                 (line > startLine && line < endLine) ||
                 (line == endLine && numLines > 0 && (mode & 2) == 2))
            {
                marks.remove(i);
            }
            else if (line >= endLine && numLines > 0)
            {
                m.setLine(line - numLines);
            }
        }

        // A mark moved from the end line onto startLine is dropped when an equal one is there.
        for (int i = marks.size() - 1; i > 0; i--)
        {
            if (marks.indexOf(marks.get(i)) < i) marks.remove(i);
        }
    }
}
