package textComponent.event;

import textComponent.painter.CharacterStyle;

/**
 * Told when ExtBuffer.setStyle changes the style of a range.
 */
public interface CharacterStyleListener {
	public void CharacterStyleChanged(int offset, int len, CharacterStyle newStyle);
}
