package textComponent.painter;

import java.awt.Graphics2D;

/**
 * What Chunk.paintChunkText needs to paint one line: the horizontal offset, the line's top, its
 * height and ascent, the graphics and the line's first chunk.
 */
public class PainterInfo {

	private int xStt;

	private int yStt;

	private int lineHeight;

	private int ascent;

	private Graphics2D gfx;

	private Chunk chunk;

	public PainterInfo(int xStt, int yStt, int lineHeight, int ascent, Graphics2D gfx, Chunk chunk) {
		this.xStt = xStt;
		this.yStt = yStt;
		this.lineHeight = lineHeight;
		this.ascent = ascent;
		this.gfx = gfx;
		this.chunk = chunk;
	}

	public int getXStt() {
		return xStt;
	}

	public void setXStt(int stt) {
		xStt = stt;
	}

	public int getYStt() {
		return yStt;
	}

	public void setYStt(int stt) {
		yStt = stt;
	}

	public int getLineHeight() {
		return lineHeight;
	}

	public void setLineHeight(int lineHeight) {
		this.lineHeight = lineHeight;
	}

	public int getAscent() {
		return ascent;
	}

	public void setAscent(int ascent) {
		this.ascent = ascent;
	}

	public Graphics2D getGfx() {
		return gfx;
	}

	public void setGfx(Graphics2D gfx) {
		this.gfx = gfx;
	}

	public Chunk getChunk() {
		return chunk;
	}

	public void setChunk(Chunk chunk) {
		this.chunk = chunk;
	}
}
