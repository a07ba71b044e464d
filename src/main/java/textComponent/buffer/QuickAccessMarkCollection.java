/*
 * Records marks of a single type as one byte per line, 1 for marked and 0 for not, so any line is
 * tested or set by direct indexing. The array is created only on the first addMark and is dropped
 * by clearing. lineCount follows every edit either way, so a later allocation fits the current
 * text. On removal, edits shift the bytes after the changed line and fold the two boundary lines
 * together, using the same mode bits as the sorted collection.
 */
package textComponent.buffer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import textComponent.log.DebugTracer;

public class QuickAccessMarkCollection implements MarkCollection
{
    private byte[] marks;
    private int lineCount;
    private short type;

    public QuickAccessMarkCollection(int lineCount, short type)
    {
        this.lineCount = lineCount;
        this.type = type;
    }

    private void lazyInit()
    {
        marks = new byte[lineCount];
    }

    public void addMark(MarkInfo info)
    {
        // A mark of any other type is reported through DebugTracer and then thrown.
        if (info.getType() != type)
        {
            RuntimeException e = new IllegalArgumentException("type is invalid");
            DebugTracer.trace(e);
            throw e;
        }

        if (null == marks) lazyInit();

        marks[info.getLine()] = 1;
    }

    public void contentInserted(int startLine, int numLines)
    {
        if (marks != null && numLines > 0)
        {
            // An array that is too small grows with 1024 spare lines.
            if (marks.length < (lineCount + numLines)) //initialize new array and copy data
            {
                byte[] tmp = new byte[lineCount + numLines + 1024];
                System.arraycopy(marks, 0, tmp, 0, lineCount);
                marks = tmp;
            }

            //move following lines back by numLines and fill the gap with 0
            System.arraycopy(marks, startLine + 1, marks, startLine + numLines + 1,
                             lineCount - (startLine + 1));

            Arrays.fill(marks, startLine + 1, startLine + numLines + 1, (byte) 0);
        }

        // Updated even when no array exists, so lazyInit later allocates one slot per current
        // line.
        lineCount += numLines;
    }

    public void contentRemoved(int startLine, int numLines, short mode)
    {
        if (marks != null)
        {
            if (numLines == 0 && (mode & 1) == 1)
            {
                marks[startLine] = 0;
            }
            else if (numLines > 0)
            {
                // Both boundary lines fold into startLine. The startLine byte is kept unless mode
                // bit 1 is set, and the byte at startLine + numLines is ORed in unless bit 2 is
                // set. Later lines then move up by numLines.
                byte merged = 0;

                if ( (mode & 1) != 1) merged = marks[startLine];
                if ( (mode & 2) != 2) merged |= marks[startLine + numLines];

                marks[startLine] = merged;
                System.arraycopy(marks, startLine + numLines + 1, marks,
                                 startLine + 1,
                                 lineCount - (startLine + numLines + 1));
            }
        }

        lineCount -= numLines;
    }

    public boolean isMarkExist(MarkInfo info)
    {
        boolean isExist = false;

        if (null != marks && marks[info.getLine()] == 1 && type == info.getType())
            isExist = true;

        return isExist;
    }

    public void removeMark(MarkInfo info)
    {
        if (type != info.getType())
        {
            RuntimeException e = new IllegalArgumentException("type is invalid");
            DebugTracer.trace(e);
            throw e;
        }

        if (null != marks) marks[info.getLine()] = 0;
    }

    /**
     * The range is inclusive. A never-marked or cleared collection returns null; otherwise the
     * result is a possibly empty list of new MarkInfo objects.
     */
    public List getMarkLineInRange(int startLine, int endLine)
    {
        List list = null;

        if (marks != null)
        {
            list = new ArrayList();

            for (int i = startLine; i <= endLine; i++)
            {
                if (marks[i] == 1) list.add(new MarkInfo(i, type));
            }
        }

        return list;
    }

    /**
     * Counts only when asked for this collection's own type; any other type gives 0.
     */
    public int getMarkCount(short type)
    {
        int count = 0;

        if (type == this.type && marks != null)
            for (int i = 0; i < lineCount; i++)
                if (marks[i] == 1) count++;

        return count;
    }

    public void clearMarks(short type)
    {
        // Dropping the array clears every line, and the next addMark allocates a fresh one.
        if (type == this.type && marks != null)
            marks = null; //clear all marks and don't need re-init it
    }

    public void clearAllMarks()
    {
        marks = null;
    }
}
