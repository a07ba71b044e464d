package textComponent.buffer;

import java.util.List;

/**
 * A collection of marks that follows the lines of the buffer as they are inserted and removed.
 */
public interface MarkCollection
{
    public void addMark(MarkInfo info);

    public void removeMark(MarkInfo info);

    public boolean isMarkExist(MarkInfo info);

    /**
     * endLine is inclusive; null when the collection holds no marks there.
     */
    public List getMarkLineInRange(int startLine, int endLine);

    public int getMarkCount(short type);

    public void clearMarks(short type);

    public void clearAllMarks();

    /**
     * numLines lines were inserted after startLine.
     */
    public void contentInserted(int startLine, int numLines);

    /**
     * numLines line breaks after startLine were removed; in mode, bit 1 means startLine itself is
     * removed, and bit 2 means the end line is.
     */
    public void contentRemoved(int startLine, int numLines, short mode);
}
