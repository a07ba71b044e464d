package textComponent.buffer;

import javax.swing.text.Segment;

/**
 * Holds the characters of a Buffer in a gap buffer: the text before the gap lies at
 * [0, gapStart) and the text after it at [gapEnd, text.length).
 */
public class ContentManager
{
	private char[] text = new char[1024];

	private int gapStart = 0;

	private int gapEnd = 1024;

	public int getLength()
	{
		return text.length - (gapEnd - gapStart);
	}

	public String getText(int start, int len)
	{
		Segment seg = new Segment();
		getText(start, len, seg);
		return new String(seg.array, seg.offset, seg.count);
	}

	/**
	 * Returns true when seg was given a copy, false when it points into the content; a range
	 * that crosses the gap is copied.
	 */
	public boolean getText(int start, int len, Segment seg)
	{
		seg.count = len;
		if (start + len <= gapStart)
		{
			seg.array = text;
			seg.offset = start;
			return false;
		}
		if (start >= gapStart)
		{
			seg.array = text;
			seg.offset = start + gapEnd - gapStart;
			return false;
		}
		char[] copy = new char[len];
		int before = gapStart - start;
		System.arraycopy(text, start, copy, 0, before);
		System.arraycopy(text, gapEnd, copy, before, len - before);
		seg.array = copy;
		seg.offset = 0;
		return true;
	}

	public void insert(int offset, String str)
	{
		int len = str.length();
		moveGapTo(offset, len);
		str.getChars(0, len, text, gapStart);
		gapStart += len;
	}

	public void insert(int offset, Segment seg)
	{
		moveGapTo(offset, seg.count);
		System.arraycopy(seg.array, seg.offset, text, gapStart, seg.count);
		gapStart += seg.count;
	}

	public void remove(int offset, int len)
	{
		moveGapTo(offset, 0);
		gapEnd += len;
	}

	/**
	 * Adopts array as the whole content; its first count characters are the text.
	 */
	public void _setContent(char[] array, int count)
	{
		text = array;
		gapStart = count;
		gapEnd = array.length;
	}

	/**
	 * Moves the gap to offset and makes it at least room characters wide.
	 */
	private void moveGapTo(int offset, int room)
	{
		if (offset < gapStart)
		{
			int n = gapStart - offset;
			System.arraycopy(text, offset, text, gapEnd - n, n);
			gapStart = offset;
			gapEnd -= n;
		}
		else if (offset > gapStart)
		{
			int n = offset - gapStart;
			System.arraycopy(text, gapEnd, text, gapStart, n);
			gapStart = offset;
			gapEnd += n;
		}
		if (gapEnd - gapStart < room)
		{
			int length = getLength();
			char[] tmp = new char[Math.max(text.length * 2, length + room + 1024)];
			int after = text.length - gapEnd;
			System.arraycopy(text, 0, tmp, 0, gapStart);
			System.arraycopy(text, gapEnd, tmp, tmp.length - after, after);
			gapEnd = tmp.length - after;
			text = tmp;
		}
	}
}
