package textComponent.buffer;

import textComponent.util.IntegerArray;

/**
 * The table of line end offsets of a Buffer. A line's end is one past its '\n'; the last line's
 * end is the text length + 1, so an empty buffer has one line ending at 1. It also caches the
 * fold level of each line up to the first invalid one.
 */
public class LineManager
{
	private int[] ends = new int[] { 1 };

	private int lineCount = 1;

	private int[] foldLevels = new int[1];

	private int firstInvalidFoldLevel = 0;

	public int getLineCount()
	{
		return lineCount;
	}

	/**
	 * The line is the first one whose end lies past offset; offset may equal the text length.
	 */
	public int getLineOfOffset(int offset)
	{
		int stt = 0;
		int end = lineCount - 1;
		while (stt < end)
		{
			int mid = (stt + end) >>> 1;
			if (ends[mid] > offset)
				end = mid;
			else
				stt = mid + 1;
		}
		return stt;
	}

	public int getLineEndOffset(int line)
	{
		return ends[line];
	}

	/**
	 * length characters holding numLines line breaks went in at offset on startLine; endOffsets
	 * holds the ends of the new lines, relative to offset.
	 */
	public void contentInserted(int startLine, int offset, int numLines, int length, IntegerArray endOffsets)
	{
		ensureCapacity(lineCount + numLines);
		System.arraycopy(ends, startLine, ends, startLine + numLines, lineCount - startLine);
		for (int i = 0; i < numLines; i++)
			ends[startLine + i] = offset + endOffsets.get(i);
		lineCount += numLines;
		for (int i = startLine + numLines; i < lineCount; i++)
			ends[i] += length;
		invalidFoldLevels(startLine);
	}

	/**
	 * length characters holding numLines line breaks went at offset on startLine; the lines
	 * startLine to startLine + numLines become one.
	 */
	public void contentRemoved(int startLine, int offset, int numLines, int length)
	{
		System.arraycopy(ends, startLine + numLines, ends, startLine, lineCount - startLine - numLines);
		lineCount -= numLines;
		for (int i = startLine; i < lineCount; i++)
			ends[i] -= length;
		invalidFoldLevels(startLine);
	}

	/**
	 * Replaces the whole table with the absolute line ends of a loaded text.
	 */
	public void _contentInserted(IntegerArray endOffsets)
	{
		lineCount = endOffsets.getSize();
		ends = new int[Math.max(1, lineCount)];
		for (int i = 0; i < lineCount; i++)
			ends[i] = endOffsets.get(i);
		invalidFoldLevels(0);
	}

	public int getFoldLevel(int line)
	{
		return foldLevels[line];
	}

	public void setFoldLevel(int line, int level)
	{
		if (line >= foldLevels.length)
		{
			int[] tmp = new int[Math.max(line + 1, lineCount)];
			System.arraycopy(foldLevels, 0, tmp, 0, foldLevels.length);
			foldLevels = tmp;
		}
		foldLevels[line] = level;
	}

	public int getFirstInvalidFoldLevel()
	{
		return firstInvalidFoldLevel;
	}

	public void setFirstInvalidFoldLevel(int line)
	{
		firstInvalidFoldLevel = line;
	}

	/**
	 * An edit on a line changes the levels of the lines after it.
	 */
	private void invalidFoldLevels(int line)
	{
		if (line < firstInvalidFoldLevel)
			firstInvalidFoldLevel = line;
	}

	private void ensureCapacity(int size)
	{
		if (size > ends.length)
		{
			int[] tmp = new int[Math.max(size, ends.length * 2)];
			System.arraycopy(ends, 0, tmp, 0, lineCount);
			ends = tmp;
		}
	}
}
