/*
 * Holds four drawing attributes and a parent link. Each field changes only through the constructor
 * or its setter, and each getter returns the stored value as it is. A null color, font or
 * background therefore stays null here, and any lookup through the parent is left to the code that
 * reads the chain.
 */
package textComponent.painter;

import java.awt.Color;
import java.awt.Font;

/**
 * 字符绘制属性: 颜色、下划线、字体和背景色。
 * A null value is not set and is read from the parent chain through CharacterStyleUtil.
 */
public class CharacterStyle {

	private Color color;

	/**
	 * A primitive boolean, so unlike the other attributes it has no unset state and cannot defer
	 * to the parent.
	 */
	private boolean underline;

	private Font font;

	private Color background;

	private CharacterStyle parent;

	public CharacterStyle() {
	}

	/**
	 * This constructor leaves parent null.
	 */
	public CharacterStyle(Color color, boolean underline, Font font, Color background) {
		this.color = color;
		this.underline = underline;
		this.font = font;
		this.background = background;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public boolean isUnderline() {
		return underline;
	}

	public void setUnderline(boolean underline) {
		this.underline = underline;
	}

	public Font getFont() {
		return font;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public Color getBackground() {
		return background;
	}

	public void setBackground(Color background) {
		this.background = background;
	}

	public CharacterStyle getParent() {
		return parent;
	}

	public void setParent(CharacterStyle parent) {
		this.parent = parent;
	}
}
