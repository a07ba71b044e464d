package textComponent.painter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;

/**
 * One styled run of one line, linked to the next run of the line. A run holds text of one font,
 * colour, background and underline, or a single tab. A null chunk is an empty line for all the
 * static methods.
 */
public class Chunk {

	/** offset in the line */
	private int offset;

	private int len;

	/** x of the run's start in the line */
	private float x;

	private float width;

	/** x of each character's start relative to the run, and the run's width at the end */
	private float[] positions;

	/** null for a tab */
	private String text;

	private Font font;

	private Color color;

	private Color background;

	private boolean underline;

	Chunk next;

	/**
	 * Measures text in font; a null text is a tab that ends at the next multiple of tabWidth.
	 */
	Chunk(int offset, String text, float x, Font font, Color color, Color background,
			boolean underline, FontRenderContext frc, int tabWidth) {
		this.offset = offset;
		this.text = text;
		this.x = x;
		this.font = font;
		this.color = color;
		this.background = background;
		this.underline = underline;
		if (text == null) {
			len = 1;
			if (tabWidth > 0)
				width = ((int) (x / tabWidth) + 1) * tabWidth - x;
			positions = new float[] { 0, width };
		} else {
			len = text.length();
			positions = new float[len + 1];
			float[] glyphs = font.createGlyphVector(frc, text).getGlyphPositions(0, len + 1, null);
			for (int i = 0; i <= len; i++)
				positions[i] = glyphs[i * 2];
			width = positions[len];
		}
	}

	/**
	 * Paints the runs of a line at its y, shifted left by the horizontal offset.
	 */
	public static void paintChunkText(PainterInfo info) {
		Graphics2D gfx = info.getGfx();
		int y = info.getYStt();
		for (Chunk c = info.getChunk(); c != null; c = c.next) {
			float x = c.x - info.getXStt();
			if (c.background != null) {
				gfx.setColor(c.background);
				gfx.fillRect((int) x, y, (int) Math.ceil(c.x + c.width) - (int) c.x, info.getLineHeight());
			}
			gfx.setColor(c.color);
			if (c.text != null) {
				gfx.setFont(c.font);
				gfx.drawString(c.text, x, y + info.getAscent());
			}
			if (c.underline) {
				int ly = y + info.getAscent() + 1;
				gfx.drawLine((int) x, ly, (int) (x + c.width) - 1, ly);
			}
		}
	}

	/**
	 * @return the x of the line-relative offset; past the text, the line's width
	 */
	public static float offsetToX(int offset, Chunk chunk) {
		float x = 0;
		for (Chunk c = chunk; c != null; c = c.next) {
			if (offset < c.offset + c.len)
				return c.x + c.positions[Math.max(0, offset - c.offset)];
			x = c.x + c.width;
		}
		return x;
	}

	/**
	 * @return the line-relative offset nearest x
	 */
	public static int xToOffset(float x, Chunk chunk) {
		int offset = 0;
		for (Chunk c = chunk; c != null; c = c.next) {
			if (x < c.x + c.width) {
				float rx = x - c.x;
				int i = 0;
				while (i < c.len && c.positions[i + 1] <= rx)
					i++;
				if (i < c.len && rx - c.positions[i] > c.positions[i + 1] - rx)
					i++;
				return c.offset + i;
			}
			offset = c.offset + c.len;
		}
		return offset;
	}

	/**
	 * @return the run under x, or null
	 */
	public static Chunk xToChunk(float x, Chunk chunk) {
		for (Chunk c = chunk; c != null; c = c.next) {
			if (x >= c.x && x < c.x + c.width)
				return c;
		}
		return null;
	}

	public static float getChunkListWidth(Chunk chunk) {
		float width = 0;
		for (Chunk c = chunk; c != null; c = c.next)
			width = c.x + c.width;
		return width;
	}

	public boolean isUnderLine() {
		return underline;
	}

	public int getOffset() {
		return offset;
	}

	public int getLen() {
		return len;
	}
}
