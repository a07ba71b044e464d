package textComponent.component;

import static org.junit.Assert.*;

import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.text.Segment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import textComponent.buffer.Buffer;
import textComponent.buffer.OnEdt;
import textComponent.event.HyperlinkEvent;
import textComponent.event.HyperlinkListener;
import textComponent.log.DebugTracer;
import textComponent.log.DefaultTraceImp;
import textComponent.painter.CharacterStyle;
import textComponent.painter.Chunk;
import textComponent.painter.KeyWord;
import textComponent.painter.KeyWordsRender;
import textComponent.util.KeyWordSet;

/**
 * J4 keys, J5 clipboard, J7 mouse and J25 links on an editor shown in a frame.
 */
public class EditorInputTest {
	static {
		((DefaultTraceImp) DebugTracer.getTraceObj()).setScreenMode(true);
	}

	private static final int CTRL = InputEvent.CTRL_MASK, SHIFT = InputEvent.SHIFT_MASK, B1 = InputEvent.BUTTON1_MASK;

	@Rule
	public OnEdt edt = new OnEdt();

	private JFrame frame;

	private Editor e;

	@Before
	public void show() {
		frame = new JFrame();
		e = new Editor(new Buffer());
		e.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12)); // columns line up across lines
		frame.getContentPane().add(e);
		frame.setSize(400, 200);
		frame.setVisible(true);
		StringBuffer sb = new StringBuffer("abc  def.ghi");
		for (int i = 1; i < 40; i++)
			sb.append("\nline").append(i);
		e.setText(sb.toString());
		e.setCaretPosition(0);
		OnEdt.settle(50);
	}

	@After
	public void dispose() {
		frame.dispose();
	}

	/** Sends the key (its typed event too when ch is given) and checks the caret. */
	private void key(int mods, int code, char ch, int caret) {
		e.dispatchEvent(new KeyEvent(e, KeyEvent.KEY_PRESSED, 0, mods, code, ch));
		if (ch != KeyEvent.CHAR_UNDEFINED)
			e.dispatchEvent(new KeyEvent(e, KeyEvent.KEY_TYPED, 0, mods, KeyEvent.VK_UNDEFINED, ch));
		e.dispatchEvent(new KeyEvent(e, KeyEvent.KEY_RELEASED, 0, mods, code, ch));
		if (caret >= 0)
			assertEquals(caret, e.getCaretPosition());
	}

	private void key(int mods, int code, int caret) {
		key(mods, code, KeyEvent.CHAR_UNDEFINED, caret);
	}

	private void sel(int mods, int code, int stt, int end) {
		key(mods, code, -1);
		assertEquals(stt, e.getSelectionStart());
		assertEquals(end, e.getSelectionEnd());
	}

	/** x, y in the editor of the offset col of a line on screen. */
	public static int[] at(Editor e, int line, int col) {
		int row = e.getCache().getScreenLine(line);
		assertTrue("line " + line + " on screen", row >= 0);
		float x = Chunk.offsetToX(col, e.getCache().getLineInfo(row).chunk) - e.getHorizontalOffset();
		return new int[] { Math.round(x), row * e.getLineHeight() + e.getLineHeight() / 2 };
	}

	/** A mouse event at p (button 3 by its mask, else 1); a click is a press, release and click. */
	public static void mouse(Editor e, int id, int[] p, int mods, int clicks, long when) {
		if (id == MouseEvent.MOUSE_CLICKED) {
			mouse(e, MouseEvent.MOUSE_PRESSED, p, mods, clicks, when);
			mouse(e, MouseEvent.MOUSE_RELEASED, p, mods, clicks, when);
		}
		int button = mods == 0 ? 0 : (mods & InputEvent.BUTTON3_MASK) != 0 ? 3 : 1;
		e.dispatchEvent(new MouseEvent(e, id, when, mods, p[0], p[1], clicks, false, button));
	}

	private void wheel(int lines) {
		e.dispatchEvent(new MouseWheelEvent(e, MouseEvent.MOUSE_WHEEL, 0, 0, 5, 5, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, lines));
	}

	private int pos(int line, int col) {
		return e.getBuffer().getLineStartOffset(line) + col;
	}

	// J4: arrows, Home/End, word moves, pages and the text ends; the view follows the caret
	@Test
	public void keysMoveTheCaretAndTheViewFollows() {
		int rows = e.getVisibleLines();
		assertTrue(rows > 2 && rows < 20);
		key(0, KeyEvent.VK_RIGHT, 1);
		key(0, KeyEvent.VK_END, 12);
		key(0, KeyEvent.VK_HOME, 0);
		key(CTRL, KeyEvent.VK_RIGHT, 3); // past "abc"
		key(CTRL, KeyEvent.VK_RIGHT, 5); // past the blanks
		key(CTRL, KeyEvent.VK_RIGHT, 8);
		key(CTRL, KeyEvent.VK_RIGHT, 9); // "." is a run of its own
		key(CTRL, KeyEvent.VK_LEFT, 8);
		key(CTRL, KeyEvent.VK_LEFT, 5);
		key(0, KeyEvent.VK_DOWN, pos(1, 5));
		key(0, KeyEvent.VK_UP, 5);
		key(0, KeyEvent.VK_PAGE_DOWN, pos(rows - 1, 5));
		assertEquals(rows - 1, e.getFirstPhyLine());
		key(0, KeyEvent.VK_PAGE_UP, 5);
		assertEquals(0, e.getFirstPhyLine());
		for (int i = 0; i < rows; i++)
			key(0, KeyEvent.VK_DOWN, -1);
		assertEquals(rows, e.getCaretLine());
		assertEquals(1, e.getFirstPhyLine()); // one row down, the caret on the last row
		key(CTRL, KeyEvent.VK_END, e.getBuffer().getLength());
		assertEquals(39, e.getCache().getLastPhyLine());
		key(CTRL, KeyEvent.VK_HOME, 0);
		assertEquals(0, e.getFirstPhyLine());
	}

	// J4: Shift+move extends from the anchor, a plain move drops the selection, Ctrl+A selects all
	@Test
	public void shiftMovesExtendTheSelection() {
		sel(SHIFT, KeyEvent.VK_RIGHT, 0, 1);
		sel(SHIFT, KeyEvent.VK_DOWN, 0, pos(1, 1));
		sel(SHIFT, KeyEvent.VK_END, 0, pos(1, 5));
		sel(SHIFT, KeyEvent.VK_UP, 0, 5);
		sel(SHIFT, KeyEvent.VK_HOME, 0, 0);
		key(0, KeyEvent.VK_END, 12);
		sel(SHIFT, KeyEvent.VK_LEFT, 11, 12); // the anchor stays on the right
		sel(SHIFT, KeyEvent.VK_PAGE_DOWN, 12, e.getBuffer().getLineEndOffset(e.getVisibleLines() - 1) - 1);
		sel(SHIFT, KeyEvent.VK_PAGE_UP, 11, 12);
		sel(0, KeyEvent.VK_LEFT, 10, 10);
		key(CTRL, KeyEvent.VK_A, 'a', e.getBuffer().getLength());
		assertEquals(e.getText(), e.getSelectedText());
	}

	// J4 rules: moves cross line ends, stop at the text ends, keep the column, step over folds
	@Test
	public void movesAtTheEdges() {
		e.setText("long line here\nab\nlong line here too\n{\n b\n}\nz");
		e.setCaretPosition(0);
		key(0, KeyEvent.VK_UP, 0);
		key(0, KeyEvent.VK_LEFT, 0);
		key(0, KeyEvent.VK_END, 14);
		key(0, KeyEvent.VK_RIGHT, 15);
		key(0, KeyEvent.VK_LEFT, 14);
		key(CTRL, KeyEvent.VK_RIGHT, 15);
		key(CTRL, KeyEvent.VK_LEFT, 14);
		e.setCaretPosition(10);
		key(0, KeyEvent.VK_DOWN, pos(1, 2)); // the short line's end
		key(0, KeyEvent.VK_DOWN, pos(2, 10)); // back to the column
		e.getDisMgr().collapseFold(3);
		e.setCaretPosition(pos(3, 1));
		key(0, KeyEvent.VK_DOWN, pos(6, 1));
		key(0, KeyEvent.VK_LEFT, pos(6, 0));
		key(0, KeyEvent.VK_LEFT, pos(3, 1));
		assertFalse(e.getDisMgr().isVisibleLine(4));
		key(0, KeyEvent.VK_DOWN, -1);
		key(0, KeyEvent.VK_DOWN, e.getBuffer().getLength());
		key(0, KeyEvent.VK_RIGHT, e.getBuffer().getLength());
	}

	// J5: Ctrl+C, Ctrl+X and Ctrl+V through the system clipboard; nothing changes read-only text
	@Test
	public void clipboardKeys() throws Exception {
		e.setText("hello world");
		e.select(0, 5);
		key(CTRL, KeyEvent.VK_C, (char) 3, 5);
		assertEquals("hello", clipboard());
		e.select(5, 11);
		key(CTRL, KeyEvent.VK_X, (char) 24, 5);
		assertEquals(" world", clipboard());
		e.setCaretPosition(0);
		key(CTRL, KeyEvent.VK_V, (char) 22, 6);
		assertEquals(" worldhello", e.getText());
		e.setEditable(false);
		key(CTRL, KeyEvent.VK_V, (char) 22, 6);
		e.select(0, 2);
		key(CTRL, KeyEvent.VK_X, (char) 24, 2);
		assertEquals(" worldhello", e.getText());
	}

	public static String clipboard() throws Exception {
		return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
	}

	// J7: click, Shift+click, drag, double click, a third press within 500 ms, the wheel
	@Test
	public void mouseSelects() {
		long t = System.currentTimeMillis();
		mouse(e, MouseEvent.MOUSE_CLICKED, at(e, 2, 3), B1, 1, t);
		assertEquals(pos(2, 3), e.getCaretPosition());
		mouse(e, MouseEvent.MOUSE_CLICKED, at(e, 1, 1), B1 | SHIFT, 1, t + 1000);
		assertEquals("ine1\nlin", e.getSelectedText());
		mouse(e, MouseEvent.MOUSE_PRESSED, at(e, 0, 1), B1, 1, t + 2000);
		mouse(e, MouseEvent.MOUSE_DRAGGED, at(e, 0, 10), B1, 0, t + 2100);
		assertEquals("bc  def.g", e.getSelectedText());
		t += 3000;
		mouse(e, MouseEvent.MOUSE_CLICKED, at(e, 0, 7), B1, 1, t);
		mouse(e, MouseEvent.MOUSE_CLICKED, at(e, 0, 7), B1, 2, t + 100);
		assertEquals("def", e.getSelectedText());
		mouse(e, MouseEvent.MOUSE_PRESSED, at(e, 0, 7), B1, 3, t + 300);
		assertEquals("abc  def.ghi\n", e.getSelectedText());
		mouse(e, MouseEvent.MOUSE_CLICKED, at(e, 0, 7), B1, 1, t + 1000);
		mouse(e, MouseEvent.MOUSE_CLICKED, at(e, 0, 7), B1, 2, t + 1100);
		mouse(e, MouseEvent.MOUSE_PRESSED, at(e, 0, 2), B1, 1, t + 1700); // too late for a line
		assertNull(e.getSelectedText());
		wheel(3);
		assertEquals(3, e.getFirstPhyLine());
		mouse(e, MouseEvent.MOUSE_CLICKED, at(e, 5, 2), B1, 1, t + 5000);
		assertEquals(pos(5, 2), e.getCaretPosition());
		wheel(-30);
		assertEquals(0, e.getFirstPhyLine());
	}

	// J25: a render's underlined run is a link: enter (0), leave (1) and click (2) with its text
	@Test
	public void hyperlinkEvents() {
		e.setText("see the link here\nplain");
		e.setRender(new KeyWordsRender() {
			public KeyWordSet parseKeyWords(Segment content, int line) {
				KeyWordSet set = new KeyWordSet();
				if (line == 0)
					set.add(new KeyWord(8, 4, new CharacterStyle(null, true, null, null)));
				return set;
			}
		});
		final List got = new ArrayList();
		e.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent ev) {
				got.add(ev.getEventType() + ev.getUrl());
			}
		});
		int[][] moves = { at(e, 0, 2), at(e, 0, 9), at(e, 0, 10), at(e, 1, 2) };
		for (int i = 0; i < moves.length; i++)
			mouse(e, MouseEvent.MOUSE_MOVED, moves[i], 0, 0, 0);
		mouse(e, MouseEvent.MOUSE_CLICKED, at(e, 1, 2), B1, 1, 0);
		mouse(e, MouseEvent.MOUSE_MOVED, at(e, 0, 11), 0, 0, 0);
		mouse(e, MouseEvent.MOUSE_CLICKED, at(e, 0, 11), B1, 1, 0);
		assertEquals("[0link, 1link, 0link, 2link]", got.toString());
	}
}
