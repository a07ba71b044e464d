/*
 * Callbacks for marks added or removed by line, cleared by type, collections changed, viewport
 * offset and caret line moves.
 */
package textComponent.event;

/**
 * Told of the changes of a MarkManager.
 */
public interface MarkListener {
	public void markAdded(int line);

	public void markRemoved(int line);

	/**
	 * type is the mark type whose marks were cleared.
	 */
	public void markCleared(short type);

	public void markCollectionInserted(int line);

	public void markCollectionRemoved(int line);

	public void viewPortAdjust(int offset);

	public void caretLineChanged(int oldLine, int newLine);
}
