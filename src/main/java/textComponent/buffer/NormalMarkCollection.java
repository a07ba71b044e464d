/*
 * Stores marks as a MarkInfo array sorted by line, with at most one entry per line whose type is
 * the OR of every type placed there. Binary search over line order locates entries for adding,
 * testing and removing. Content insertions and removals shift the line numbers of entries after
 * the edit, and two entries that end up on the same line are merged. An entry whose type bits are
 * all removed leaves the array.
 */
package textComponent.buffer;

import java.util.ArrayList;
import java.util.List;

public class NormalMarkCollection implements MarkCollection
{
    /**
     * Starts with zero length; only the first markCount slots are live.
     */
    private MarkInfo[] marks = new MarkInfo[0];
    private int markCount = 0;
    private int lineCount;

    public NormalMarkCollection(int lineCount)
    {
        this.lineCount = lineCount;
    }

    /**
     * If the line already has an entry, the new type is ORed into it and the passed MarkInfo is
     * not stored. Otherwise the object is inserted at its sorted position, and a full array grows
     * to 100 slots more than needed.
     */
    public void addMark(MarkInfo info)
    {

        int index = binarySearch(marks, 0, markCount, info);

        if (index < 0)
        {
            if ( (markCount + 1) > marks.length)
            {
                MarkInfo[] tmp = new MarkInfo[markCount + 1 + 100];
                System.arraycopy(marks, 0, tmp, 0, markCount);
                marks = tmp;
            }

            index = Math.abs(index) - 1;
            System.arraycopy(marks, index, marks, index + 1, markCount - index);
            marks[index] = info;
            markCount++;
        }
        else
        {
            addTypeToMark(marks[index], info.getType());
        }
    }

    public void contentInserted(int startLine, int numLines)
    {
        if (numLines > 0)
        {
            //index begins from line after startLine
            int first = binarySearch(marks, 0, markCount, startLine + 1);

            if (first < 0) first = Math.abs(first) - 1;

            if (first < markCount)
            {
                for (int i = first; i < markCount; i++)
                {
                    marks[i].setLine(marks[i].getLine() + numLines);
                }
            }

            //change line count
            lineCount += numLines;
        }
    }

    /**
     * Any mark strictly between startLine and startLine + numLines is always dropped. Bit 1 of
     * mode also drops the mark on startLine, and bit 2 drops the mark on startLine + numLines.
     * With numLines 0 only bit 1 matters, and it removes the whole entry at startLine.
     */
    public void contentRemoved(int startLine, int numLines, short mode)
    {
        //no line removed,but remove itself
        if (numLines == 0 && (mode & 1) == 1)
        {
            int index = binarySearch(marks, 0, markCount, startLine);

            if (index >= 0)
            {
                System.arraycopy(marks, index + 1, marks, index,
                                 markCount - index - 1);

                markCount--;
            }
        }
        else if (numLines > 0)
        {
            int searchStart = 0, searchEnd = 0;

            if ( (mode & 1) == 1) searchStart = startLine;
            else searchStart = startLine + 1;

            if ( (mode & 2) == 2) searchEnd = startLine + numLines + 1;
            else searchEnd = startLine + numLines;

            int first = binarySearch(marks, 0, markCount, searchStart);
            int last = binarySearch(marks, 0, markCount, searchEnd);

            if (first < 0)
            {
                first = Math.abs(first) - 1;
            }
            if (last < 0)
            {
                last = Math.abs(last) - 1;
            }

            if ( (first - 1) >= 0 && last < markCount &&
                 marks[ (first - 1)].getLine() ==
                 marks[last].getLine() - numLines)
            {
                marks[ (first - 1)].setType( (short) (marks[ (first - 1)].
                                                      getType() | marks[last].getType()));
                ++last;
            }

            // The copy is skipped when nothing was removed or nothing follows the removed run.
            if ( (first < last) && (last < markCount))
                System.arraycopy(marks, last, marks, first, markCount - last);

            markCount -= (last - first);

            for (int i = first; i < markCount; i++)
            {
                marks[i].setLine(marks[i].getLine() - numLines);
            }

            lineCount -= numLines;
        }
    }

    /**
     * True only when the line has an entry whose type holds every bit of the requested type.
     */
    public boolean isMarkExist(MarkInfo info)
    {
        boolean isExist = false;
        int index = binarySearch(marks, 0, markCount, info);

        if (index >= 0)
        {
            if (isTypeExist(marks[index], info.getType()))
            {
                isExist = true;
            }
        }

        return isExist;
    }

    public void removeMark(MarkInfo info)
    {
        int index = binarySearch(marks, 0, markCount, info);

        if (index >= 0)
        {
            removeMark(index, info.getType());
        }
    }

    /**
     * Removing the last type bit of an entry removes the entry itself.
     */
    private void removeMark(int index, short type)
    {
        removeTypeFromMark(marks[index], type);
        if (marks[index].getType() == 0)
        {
            System.arraycopy(marks, index + 1, marks, index,
                             markCount - (index + 1));
            markCount--;
        }

    }

    /**
     * Both line bounds are inclusive. Returns the stored MarkInfo objects, or null when none fall
     * in range.
     */
    public List getMarkLineInRange(int startLine, int endLine)
    {
        List list = null;

        int first = binarySearch(marks, 0, markCount, startLine),
            last = binarySearch(marks, 0, markCount, endLine + 1);

        if (first < 0)
        {
            first = Math.abs(first) - 1;
        }
        if (last < 0)
        {
            last = Math.abs(last) - 1;
        }

        if (first < last)
        {
            list = new ArrayList();

            for (int i = first; i < last; i++)
            {
                list.add(marks[i]);
            }
        }

        return list;
    }

    /**
     * Returns a copy of the live slots, or null when there are no marks.
     */
    public MarkInfo[] getAllMarks()
    {
        MarkInfo[] ret = null;

        if (markCount > 0)
        {
            ret = new MarkInfo[markCount];
            System.arraycopy(marks, 0, ret, 0, markCount);
        }

        return ret;
    }

    /**
     * Searches data[fromIndex, toIndex) by compareTo and returns the matching index, or
     * -(insertion point + 1) when there is no match. The second compareTo is reached only when the
     * first is not positive, so being non-negative there means a tie.
     */
    public static int binarySearch(Comparable[] data, int fromIndex,
                                   int toIndex,
                                   Object key)
    {
        int stt = fromIndex;
        int end = toIndex - 1;

        while (stt <= end)
        {
            int mid = (stt + end) >> 1;

            if (data[mid].compareTo(key) > 0) end = mid - 1;
            else if (data[mid].compareTo(key) >= 0) return mid;
            else stt = mid + 1;

        }

        return -(stt + 1);
    }

    public static int binarySearch(Comparable[] data, int fromIndex,
                                   int toIndex,
                                   int key)
    {
        return binarySearch(data, fromIndex, toIndex, new Integer(key));
    }

    /**
     * Counts entries holding every bit of type, so a type of 0 counts every entry.
     */
    public int getMarkCount(short type)
    {
        int count = 0;

        if (markCount > 0)
        {
            for (int i = 0; i < markCount; i++)
            {
                if ( (marks[i].getType() & type) == type) count++;
            }
        }

        return count;
    }

    public void clearMarks(short type)
    {
        if (markCount > 0)
        {
            // Walks backward because removeMark shifts later slots left.
            for (int i = markCount - 1; i >= 0; i--)
            {
                if (isTypeExist(marks[i], type)) removeMark(i, type);
            }
        }
    }

    public void clearAllMarks()
    {
        markCount = 0;
        marks = new MarkInfo[0];
    }

    public static boolean isTypeExist(MarkInfo info, short type)
    {
        if ( (info.getType() & type) == type)return true;

        return false;
    }

    public static void addTypeToMark(MarkInfo info, short type)
    {
        info.setType( (short) (info.getType() | type));
    }

    /**
     * XOR is applied only when all of type's bits are present, so it clears exactly those bits. A
     * partial match leaves the mark unchanged.
     */
    public static void removeTypeFromMark(MarkInfo info, short type)
    {
        if (isTypeExist(info, type))
            info.setType( (short) (info.getType() ^ type));
    }

    public static void main(String[] args)
    {
        MarkInfo[] m = new MarkInfo[3];
        m[0] = new MarkInfo(1, (short)0);
        m[1] = new MarkInfo(6, (short)0);
        m[2] = new MarkInfo(10, (short)0);

        int index = binarySearch(m, 0, 3, 9);

        if (index < 0) index = Math.abs(index) - 1;

        System.out.println("index is: " + index);
    }
}
