package textComponent.event;

/**
 * Told when the highlights of a HighlightManager change.
 */
public interface HighlightListener {
	public void highlightChanged();
}
