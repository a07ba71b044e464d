/*
 * Checks that the vertical and horizontal bars of a ScrollPane follow the Editor's text height,
 * width, first screen line and horizontal offset, and that moving a bar moves the editor. setUp
 * shows 100 lines, one of them far wider than the view, waits for layout and finds the two bars by
 * walking the component tree. After each change the tests paint the editor into an off-screen
 * image before reading the bars.
 */
package textComponent.component;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.JScrollBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import textComponent.buffer.Buffer;
import textComponent.buffer.OnEdt;
import textComponent.log.DebugTracer;
import textComponent.log.DefaultTraceImp;

/**
 * J9: the scroll bars of ScrollPane and the editor they scroll.
 */
public class ScrollPaneTest {
	static {
		((DefaultTraceImp) DebugTracer.getTraceObj()).setScreenMode(true);
	}

	@Rule
	public OnEdt edt = new OnEdt();

	private Editor editor;

	private JFrame frame;

	private JScrollBar vBar, hBar;

	/**
	 * Line height in pixels; vertical bar values are screen lines times lh.
	 */
	private int lh;

	/** 100 short lines, line 60 much wider than the view */
	@Before
	public void setUp() {
		editor = new Editor(new Buffer());
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 100; i++)
			sb.append("line " + i).append(i == 60 ? "                                                                                                    wide end" : "")
					.append('\n');
		editor.setText(sb.toString());
		frame = new JFrame();
		frame.getContentPane().add(new ScrollPane(editor));
		frame.setSize(300, 200);
		frame.setVisible(true);
		// Lets the frame lay out so the editor has its size before the bars are looked up.
		OnEdt.settle(300);
		find(frame.getContentPane());
		lh = editor.getLineHeight();
	}

	@After
	public void tearDown() {
		frame.dispose();
	}

	/**
	 * Depth-first walk; the last bar found of each orientation is kept.
	 */
	private void find(Container c) {
		for (int i = 0; i < c.getComponentCount(); i++) {
			Component child = c.getComponent(i);
			if (child instanceof JScrollBar) {
				if (((JScrollBar) child).getOrientation() == JScrollBar.VERTICAL)
					vBar = (JScrollBar) child;
				else
					hBar = (JScrollBar) child;
			} else if (child instanceof Container)
				find((Container) child);
		}
	}

	/**
	 * Paints into an image of the editor's size, clipped to the whole editor.
	 */
	private void paint() {
		BufferedImage img = new BufferedImage(editor.getWidth(), editor.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setClip(0, 0, editor.getWidth(), editor.getHeight());
		editor.paint(g);
		g.dispose();
	}

	@Test
	public void barsFollowTheEditorAndScrollIt() {
		paint();
		// 101 lines: the 100 ended by '\n' plus the empty line after the last one.
		assertEquals(101 * lh, vBar.getMaximum());
		assertEquals(editor.getTextHeight(), vBar.getMaximum());
		assertEquals(editor.getVisibleLines() * lh, vBar.getVisibleAmount());
		assertEquals(0, vBar.getValue());
		assertEquals(editor.getMaxScreenWidth(), hBar.getMaximum());

		int line = 60;
		editor.setCaretPosition(editor.getBuffer().getLineEndOffset(line) - 1);
		paint();
		assertEquals(line - editor.getVisibleLines() + 1, editor.getFirstScreenLine());
		assertEquals(editor.getFirstScreenLine() * lh, vBar.getValue());
		assertTrue(editor.getMaxScreenWidth() > editor.getWidth());
		assertEquals(editor.getMaxScreenWidth(), hBar.getMaximum());
		assertTrue(editor.getHorizontalOffset() > 0);
		assertEquals(editor.getHorizontalOffset(), hBar.getValue());

		hBar.setValue(7);
		assertEquals(7, editor.getHorizontalOffset());
		vBar.setValue(20 * lh + 3);
		assertEquals(20, editor.getFirstScreenLine());
		editor.setFirstScreenLine(10);
		paint();
		assertEquals(10 * lh, vBar.getValue());

		// The highest first line puts the last screen line on the bottom row.
		int last = editor.getScreenLineCount() - editor.getVisibleLines();
		editor.setFirstScreenLine(1000);
		assertEquals(last, editor.getFirstScreenLine());
		editor.setFirstScreenLine(-5);
		assertEquals(0, editor.getFirstScreenLine());
		// the bar at its end shows the last line whole
		vBar.setValue(vBar.getMaximum());
		assertEquals(last, editor.getFirstScreenLine());
	}

	@Test
	public void barsFollowTextSizeAndResize() {
		editor.append("more\nmore\n");
		paint();
		// Two more lines raise the total to 103.
		assertEquals(103 * lh, vBar.getMaximum());
		editor.setText("short");
		paint();
		assertEquals(lh, vBar.getMaximum());
		// With one line the visible amount equals the text height, not the taller view.
		assertEquals(lh, vBar.getVisibleAmount());
		frame.setSize(300, 300);
		frame.validate();
		// Lets the resize reach the editor before the new text is measured.
		OnEdt.settle(300);
		editor.setText("a\nb\nc\nd\ne\nf\ng\nh\ni\nj\nk\nl\nm\nn\no\np\nq\nr\ns\nt\nu\nv\nw\nx\ny\nz");
		editor.setCaretPosition(0);
		paint();
		assertEquals(26 * lh, vBar.getMaximum());
		assertTrue(editor.getHeight() > 200);
		// Only whole rows count: the editor height rounded down to a multiple of lh.
		assertEquals(editor.getHeight() / lh * lh, vBar.getVisibleAmount());
	}
}
