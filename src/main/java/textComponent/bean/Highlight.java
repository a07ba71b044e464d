package textComponent.bean;

/**
 * A highlighted range of the text, from stt to end (exclusive), painted in the style named by
 * getStyleName; null names the HighlightManager's default style.
 */
public class Highlight {

	private int stt;

	private int end;

	/**
	 * The ends may come in either order, as from a drag back over its start.
	 */
	public Highlight(int stt, int end) {
		this.stt = Math.min(stt, end);
		this.end = Math.max(stt, end);
	}

	public int getStt() {
		return stt;
	}

	public int getEnd() {
		return end;
	}

	public String getStyleName() {
		return null;
	}

	/**
	 * Text inserted before or at the start moves the highlight along; text put inside it makes it
	 * longer.
	 */
	public void contentInserted(int offset, int length) {
		if (offset <= stt) {
			stt += length;
			end += length;
		} else if (offset < end) {
			end += length;
		}
	}

	/**
	 * @return true when none of the highlight is left
	 */
	public boolean contentRemoved(int offset, int length) {
		stt = removeAdjust(stt, offset, length);
		end = removeAdjust(end, offset, length);
		return stt >= end;
	}

	private static int removeAdjust(int pos, int offset, int length) {
		if (pos >= offset + length)
			return pos - length;
		if (pos > offset)
			return offset;
		return pos;
	}
}
