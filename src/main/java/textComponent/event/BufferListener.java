package textComponent.event;

/**
 * Told of every edit of a Buffer. numLines is the count of line breaks inserted or removed.
 */
public interface BufferListener {
	public void contentInserted(int startLine, int offset, int numLines, int length);

	/**
	 * Called before the text goes, while the old text and lines can still be read.
	 */
	public void preContentRemoved(int startLine, int offset, int numLines, int length);

	public void contentRemoved(int startLine, int offset, int numLines, int length);
}
