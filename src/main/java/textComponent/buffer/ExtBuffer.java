package textComponent.buffer;

import java.util.ArrayList;
import java.util.List;

import javax.swing.text.Segment;

import textComponent.event.CharacterStyleListener;
import textComponent.log.DebugTracer;
import textComponent.painter.CharacterStyle;
import textComponent.util.IntegerArray;

public class ExtBuffer extends Buffer {
	private StyleManager styleMgr = null;

	/** listener list */
	private List ListenerList = new ArrayList(2);

	public ExtBuffer() {
		styleMgr = new StyleManager(this);
	}

	/**
	 * insert <code>seg</code> to offset with <code>style</code>
	 * @param offset insert offset
	 * @param seg insert text
	 * @param style insert text's style
	 */
	public void insert(int offset, Segment seg, CharacterStyle style) {
		try {
			writeLock();
			//insert style first and then insert text avoiding referencing to getline;
			styleMgr.insert(offset, seg.count, style);
			super.insert(offset, seg, style);
		} finally {
			writeUnlock();
		}
	}

	/**
	 * insert <code>str</code> to offset with <code>style</code>
	 * @param offset insert offset
	 * @param str insert text
	 * @param style insert text's style
	 */
	public void insert(int offset, String str, CharacterStyle style) {
		try {
			writeLock();
			//insert style first and then insert text avoiding referencing to getline;
			styleMgr.insert(offset, str.length(), style);
			super.insert(offset, str, style);
		} finally {
			writeUnlock();
		}
	}

	/**
	 * set the style information for buffer's text
	 * @param offset need to set style offset
	 * @param len need to set style len
	 * @param style the text's style
	 */
	public void setStyle(int offset, int len, CharacterStyle style) {
		try {
			writeLock();

			// The range is checked under the write lock, so the length it is checked against
			// cannot change before the style is applied.
			if (offset < 0 || len <= 0 || offset + len > getLength()) {
				RuntimeException e = new IllegalArgumentException("offset or len is invalid");
				DebugTracer.trace(e);
				throw e;
			}
			styleMgr.setStyle(offset, len, style);
			// The listeners are notified while the write lock is still held.
			fireCharacterStyleChanged(offset, len, style);
		} finally {
			writeUnlock();
		}
	}

	public void remove(int offset, int length) {
		try {
			writeLock();
			// The style runs are removed before the text, in the same order as insert, so that
			// both stay aligned when super.remove notifies its listeners.
			styleMgr.remove(offset, length);
			super.remove(offset, length);
		} finally {
			writeUnlock();
		}
	}

	/**
	 * load text with a single style
	 * @param seg text
	 * @param endOffsets line end offsets
	 * @param style text's style
	 */
	public void loadText(Segment seg, IntegerArray endOffsets, CharacterStyle style) {
		// as in Buffer, a null segment or null endOffsets leaves the buffer unchanged
		if (seg == null || endOffsets == null)
			return;
		try {
			writeLock();
			int count = 0;
			// An empty segment gives zero style runs, and the single run otherwise ends at the
			// last character, seg.count - 1.
			if (seg.count > 0)
				count = 1;
			styleMgr.setContents(new int[] { seg.count - 1 }, new CharacterStyle[] { style }, count);
			super.loadText(seg, endOffsets, style);
		} finally {
			writeUnlock();
		}
	}

	/**
	 * gets style attributes contained in line
	 * @param line phy index
	 * @param styleBuffer the container for line's style attribute
	 */
	public void getLineStyle(int line, List styleBuffer) {
		styleMgr.getLineStyleInfo(line, styleBuffer);
	}

	/**
	 * gets style attributes contained in offset and length
	 * @param stt phy offset
	 * @param len length
	 * @param styleBuffer the container for the style attribute
	 */
	public void getStyle(int stt, int len, List styleBuffer) {
		styleMgr.getStyleInfo(stt, len, styleBuffer);
	}

	public void addCharacterStyleListener(CharacterStyleListener listener) {
		// A listener that is null or already added is ignored, so each listener is called at most
		// once per change.
		if (listener != null && !ListenerList.contains(listener))
			ListenerList.add(listener);
	}

	public void removeCharacterStyleListener(CharacterStyleListener listener) {
		if (ListenerList.contains(listener))
			ListenerList.remove(listener);
	}

	public void fireCharacterStyleChanged(int offset, int len, CharacterStyle newStyle) {
		if (null != ListenerList) {
			// The size is read once before the loop.
			int size = ListenerList.size();
			for (int i = 0; i < size; i++) {
				((CharacterStyleListener) ListenerList.get(i)).CharacterStyleChanged(offset, len, newStyle);
			}
		}
	}
}
