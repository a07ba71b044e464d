/*
 * Appends chars to the Segment's own array, which is replaced by a larger copy only when the new
 * count would not fit.
 */
package textComponent.util;

import javax.swing.text.Segment;

/**
 * A Segment whose array grows as characters are appended.
 */
public class SegmentBuffer extends Segment {

	public SegmentBuffer(int capacity) {
		super(new char[Math.max(1, capacity)], 0, 0);
	}

	public void append(char[] buf, int offset, int len) {
		ensureCapacity(count + len);
		System.arraycopy(buf, offset, array, count, len);
		count += len;
	}

	public void append(char c) {
		ensureCapacity(count + 1);
		array[count++] = c;
	}

	private void ensureCapacity(int capacity) {
		if (capacity > array.length) {
			// Growing to at least double keeps copies rare: a buffer made with capacity 1 grows to
			// 2, then 4.
			char[] tmp = new char[Math.max(capacity, array.length * 2)];
			System.arraycopy(array, 0, tmp, 0, count);
			array = tmp;
		}
	}
}
