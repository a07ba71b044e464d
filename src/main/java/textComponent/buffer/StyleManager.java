package textComponent.buffer;

import java.util.List;

import textComponent.painter.CharacterStyle;

/**
 * Keeps the style runs over the text of an ExtBuffer. Run i covers the offsets from
 * ends[i - 1] + 1 (0 for the first run) up to and including ends[i], so the runs lie back to back
 * from offset 0 and ends is strictly increasing. A null style means "no style".
 */
public class StyleManager {
	private static final int INITIAL_CAPACITY = 16;

	private ExtBuffer buffer;

	/** inclusive absolute end offset of each run */
	private int[] ends = new int[INITIAL_CAPACITY];

	/** style of each run, parallel to ends */
	private CharacterStyle[] styles = new CharacterStyle[INITIAL_CAPACITY];

	/** number of runs in use */
	private int count = 0;

	public StyleManager(ExtBuffer buffer) {
		this.buffer = buffer;
	}

	/**
	 * gives the len characters about to be inserted at offset the style, and shifts later runs.
	 * Called before the text goes into the buffer, so the buffer is not read.
	 * @param offset insert offset
	 * @param len insert length
	 * @param style the inserted text's style, may be null
	 */
	public void insert(int offset, int len, CharacterStyle style) {
		if (len <= 0 || offset < 0)
			return;
		pad(offset);
		int i = split(offset);
		for (int j = i; j < count; j++)
			ends[j] += len;
		insertRun(i, offset + len - 1, style);
		// The new run may join the runs on both sides; the later one is merged first so i stays valid.
		mergeAt(i + 1);
		mergeAt(i);
	}

	/**
	 * drops the styles of the len characters at offset and shifts later runs back. Called before
	 * the text leaves the buffer.
	 * @param offset remove offset
	 * @param len remove length
	 */
	public void remove(int offset, int len) {
		if (len <= 0 || offset < 0)
			return;
		int a = split(offset);
		int b = split(offset + len);
		removeRuns(a, b);
		for (int j = a; j < count; j++)
			ends[j] -= len;
		mergeAt(a);
	}

	/**
	 * sets the style of the range [offset, offset + len)
	 * @param offset range start
	 * @param len range length
	 * @param style the range's style, may be null
	 */
	public void setStyle(int offset, int len, CharacterStyle style) {
		if (len <= 0 || offset < 0)
			return;
		pad(offset + len);
		int a = split(offset);
		int b = split(offset + len);
		removeRuns(a, b);
		insertRun(a, offset + len - 1, style);
		mergeAt(a + 1);
		mergeAt(a);
	}

	/**
	 * replaces all runs with the first count entries of ends and styles
	 * @param ends inclusive absolute end offsets, increasing
	 * @param styles the runs' styles
	 * @param count number of runs to take, may be 0
	 */
	public void setContents(int[] ends, CharacterStyle[] styles, int count) {
		if (count < 0)
			count = 0;
		int capacity = Math.max(count, INITIAL_CAPACITY);
		this.ends = new int[capacity];
		this.styles = new CharacterStyle[capacity];
		if (count > 0) {
			System.arraycopy(ends, 0, this.ends, 0, count);
			System.arraycopy(styles, 0, this.styles, 0, count);
		}
		this.count = count;
	}

	/**
	 * appends the style pieces of a line's text, without its newline, to out. Each entry's
	 * eOffset is the inclusive end of the piece relative to the line start.
	 * @param line phy index
	 * @param out receives LineStyleInfo entries
	 */
	public void getLineStyleInfo(int line, List out) {
		int stt = buffer.getLineStartOffset(line);
		int len = buffer.getLineLength(line);
		getStyleInfo(stt, len, out);
	}

	/**
	 * appends the style pieces of the range [stt, stt + len) to out. Each entry's eOffset is the
	 * inclusive end of the piece relative to stt; text not covered by a run gets a null style.
	 * @param stt range start
	 * @param len range length
	 * @param out receives LineStyleInfo entries
	 */
	public void getStyleInfo(int stt, int len, List out) {
		if (len <= 0)
			return;
		int end = stt + len - 1;
		int i = find(stt);
		int pos = stt;
		while (pos <= end) {
			if (i >= count) {
				out.add(new LineStyleInfo(end - stt, null));
				break;
			}
			int e = Math.min(ends[i], end);
			out.add(new LineStyleInfo(e - stt, styles[i]));
			pos = e + 1;
			i++;
		}
	}

	/** returns the index of the first run whose end is at or after pos, or count if none */
	private int find(int pos) {
		int lo = 0;
		int hi = count;
		while (lo < hi) {
			int mid = (lo + hi) >>> 1;
			if (ends[mid] < pos)
				lo = mid + 1;
			else
				hi = mid;
		}
		return lo;
	}

	/** makes a run start at pos, splitting the run containing it; returns that run's index */
	private int split(int pos) {
		int i = find(pos);
		if (i >= count)
			return count;
		int start = (i == 0) ? 0 : ends[i - 1] + 1;
		if (start >= pos)
			return i;
		insertRun(i, pos - 1, styles[i]);
		return i + 1;
	}

	/** covers the text up to pos - 1 with a null styled run if the runs stop short of it */
	private void pad(int pos) {
		int covered = (count == 0) ? -1 : ends[count - 1];
		if (covered < pos - 1)
			insertRun(count, pos - 1, null);
	}

	private void insertRun(int index, int end, CharacterStyle style) {
		if (count == ends.length) {
			int capacity = ends.length * 2 + 1;
			int[] newEnds = new int[capacity];
			CharacterStyle[] newStyles = new CharacterStyle[capacity];
			System.arraycopy(ends, 0, newEnds, 0, count);
			System.arraycopy(styles, 0, newStyles, 0, count);
			ends = newEnds;
			styles = newStyles;
		}
		System.arraycopy(ends, index, ends, index + 1, count - index);
		System.arraycopy(styles, index, styles, index + 1, count - index);
		ends[index] = end;
		styles[index] = style;
		count++;
	}

	/** removes the runs from index from up to, not including, index to */
	private void removeRuns(int from, int to) {
		int n = to - from;
		if (n <= 0)
			return;
		System.arraycopy(ends, to, ends, from, count - to);
		System.arraycopy(styles, to, styles, from, count - to);
		for (int j = count - n; j < count; j++)
			styles[j] = null;
		count -= n;
	}

	/** joins run index into run index - 1 when both have the same style object */
	private void mergeAt(int index) {
		if (index > 0 && index < count && styles[index - 1] == styles[index])
			removeRuns(index - 1, index);
	}
}
