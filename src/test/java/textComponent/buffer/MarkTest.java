/*
 * Drives a DefaultMarkManager attached to an editor holding ten six-character lines, so line n
 * starts at offset 6n. Marks are added through addMark and checked through isMarkExist, counts and
 * range queries. Every listener event except the caret and viewport ones is logged in told as a
 * sign or letter plus a number, so one string shows which notices came and in what order. Bookmark
 * keys go straight to the editor's key handling. The later tests delete text across line
 * boundaries or paint the gutter to see where the marks end up.
 */
package textComponent.buffer;

import static org.junit.Assert.*;
import static textComponent.buffer.DefaultMarkManager.*;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.KeyboardFocusManager;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.JFrame;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import textComponent.component.Editor;
import textComponent.component.MarkComponent;
import textComponent.component.ScrollPane;
import textComponent.event.MarkListener;
import textComponent.log.DebugTracer;
import textComponent.log.DefaultTraceImp;

/**
 * J12 bookmarks by keys, J23 marks of DefaultMarkManager and MarkComponent, and the mark
 * collections (quick-access and time-order) across removals of each mode.
 */
public class MarkTest {
	static {
		((DefaultTraceImp) DebugTracer.getTraceObj()).setScreenMode(true);
	}

	@Rule
	public OnEdt edt = new OnEdt();

	private Editor editor;

	private DefaultMarkManager mgr;

	private StringBuffer told = new StringBuffer();

	/** ten lines "line0".."line9", six characters each with the line break */
	@Before
	public void setUp() {
		editor = new Editor(new Buffer());
		editor.setText("line0\nline1\nline2\nline3\nline4\nline5\nline6\nline7\nline8\nline9");
		mgr = new DefaultMarkManager(editor);
		mgr.addMarkListener(new MarkListener() {
			public void markAdded(int line) { told.append("+" + line); }
			public void markRemoved(int line) { told.append("-" + line); }
			public void markCleared(short type) { told.append("c" + type); }
			public void markCollectionInserted(int line) { told.append("i" + line); }
			public void markCollectionRemoved(int line) { told.append("r" + line); }
			public void caretLineChanged(int oldLine, int newLine) { }
			public void viewPortAdjust(int offset) { }
		});
	}

	private void key(int code, int modifiers) {
		// Redispatching through the focus manager hands the key press to the editor without it
		// owning focus.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(editor,
				new KeyEvent(editor, KeyEvent.KEY_PRESSED, 0, modifiers, code, KeyEvent.CHAR_UNDEFINED));
	}

	private void add(int line, short type) {
		mgr.addMark(new MarkInfo(line, type), true);
	}

	private boolean has(int line, short type) {
		return mgr.isMarkExist(new MarkInfo(line, type));
	}

	@Test
	public void bookmarkKeysSetMoveRemoveAndJump() {
		editor.setCaretPosition(2 * 6);
		key(KeyEvent.VK_1, InputEvent.CTRL_MASK);
		assertEquals(2, mgr.getBookMarkLine(BOOKMARK1));
		editor.setCaretPosition(5 * 6 + 3);
		key(KeyEvent.VK_NUMPAD1, InputEvent.CTRL_MASK);
		key(KeyEvent.VK_0, InputEvent.CTRL_MASK);
		assertEquals(5, mgr.getBookMarkLine(BOOKMARK1));
		assertEquals(5, mgr.getBookMarkLine(BOOKMARK0));
		assertEquals(1, mgr.getMarkCount(BOOKMARK1));

		editor.setCaretPosition(0);
		key(KeyEvent.VK_1, InputEvent.ALT_MASK);
		// Alt+1 jumps to the start of the bookmarked line, offset 30, not to the column where the
		// bookmark was set.
		assertEquals(5 * 6, editor.getCaretPosition());
		key(KeyEvent.VK_9, InputEvent.ALT_MASK);
		// Alt with an unset bookmark and Ctrl+Shift with a digit leave both the caret and the
		// bookmark alone.
		key(KeyEvent.VK_1, InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK);
		assertEquals(5 * 6, editor.getCaretPosition());
		assertEquals(5, mgr.getBookMarkLine(BOOKMARK1));

		key(KeyEvent.VK_1, InputEvent.CTRL_MASK);
		assertEquals(-1, mgr.getBookMarkLine(BOOKMARK1));
	}

	@Test
	public void everyKindQueriedCountedClearedAndHasAnIcon() {
		short[] kinds = { ERRORMARK, CHECK_ERRORMARK, CHECK_WARNINGMARK, WAIT_RUNNINGMARK, BREAKPOINTMARK,
				BOOKMARK3 };
		for (int i = 0; i < kinds.length; i++) {
			add(i + 1, kinds[i]);
			assertTrue(has(i + 1, kinds[i]) && !has(i, kinds[i]));
			assertEquals(1, mgr.getMarkCount(kinds[i]));
		}
		add(8, EXCUTEMARK);
		assertEquals("+1+2+3+4+5+6+8", told.toString());
		assertEquals(7, mgr.getMarkLineInRange(0, 99).size());
		List l = mgr.getMarkLineInRange(2, 3);
		assertEquals(2, l.size());
		assertEquals(3, ((MarkInfo) l.get(1)).getLine());
		assertEquals(CHECK_WARNINGMARK, ((MarkInfo) l.get(1)).getType());
		assertEquals(EXCUTEMARK, ((MarkInfo) mgr.getMarkLineInRange(7, 8).get(0)).getType());
		// A range whose end is below its start returns null, not an empty list.
		assertNull(mgr.getMarkLineInRange(5, 4));

		mgr.removeMark(new MarkInfo(3, CHECK_WARNINGMARK));
		assertFalse(has(3, CHECK_WARNINGMARK));
		for (int i = 0; i < kinds.length; i++) {
			mgr.clearMarks(kinds[i]);
			assertEquals(0, mgr.getMarkCount(kinds[i]));
		}
		// Each clear is reported with the kind's short value, even for CHECK_WARNINGMARK, whose
		// only mark was already removed.
		assertTrue(told.toString().endsWith("-3c1c8192c16384c-32768c2c32"));
		add(1, ERRORMARK);
		add(2, BOOKMARK3);
		add(3, CHECK_ERRORMARK);
		mgr.clearAllMarks();
		assertEquals(0, mgr.getMarkCount(ERRORMARK) + mgr.getMarkCount(BOOKMARK3) + mgr.getMarkCount(CHECK_ERRORMARK));

		// Each of the 16 single-bit kinds must have an icon.
		for (int bit = 0; bit < 16; bit++)
			assertTrue("type " + bit, mgr.getIconFromType((short) (1 << bit)).getIconWidth() > 0);
	}

	@Test
	public void breakpointTogglesAndOneExecuteLine() {
		add(3, BREAKPOINTMARK);
		assertTrue(has(3, BREAKPOINTMARK));
		// Adding a breakpoint where one already exists removes it.
		add(3, BREAKPOINTMARK);
		assertFalse(has(3, BREAKPOINTMARK));
		add(2, EXCUTEMARK);
		add(6, EXCUTEMARK);
		// There is one execute line: adding it at 6 moves it off 2, and adding it at 6 again keeps
		// it with no event.
		add(6, EXCUTEMARK);
		assertEquals(6, mgr.getExcuteLine());
		assertEquals(1, mgr.getMarkLineInRange(0, 9).size());
		// The execute mark goes whatever line the MarkInfo names.
		mgr.removeMark(new MarkInfo(0, EXCUTEMARK));
		assertEquals(-1, mgr.getExcuteLine());
		assertEquals("+3-3+2-2+6-6", told.toString());
		add(10, ERRORMARK);
		assertEquals(0, mgr.getMarkCount(ERRORMARK));
	}

	@Test
	public void everyKindFollowsInsertedAndRemovedLines() {
		short[] kinds = { ERRORMARK, CHECK_ERRORMARK, CHECK_WARNINGMARK, WAIT_RUNNINGMARK, BREAKPOINTMARK,
				BOOKMARK2 };
		for (int i = 0; i < kinds.length; i++)
			add(i + 3, kinds[i]);
		add(1, ERRORMARK);
		add(1, BOOKMARK7);
		add(9, EXCUTEMARK);
		told.setLength(0);
		editor.insert(8, "new\n"); // line 1 split: its marks stay, the later ones move
		for (int i = 0; i < kinds.length; i++)
			assertTrue(kinds[i] + "", has(i + 4, kinds[i]) && !has(i + 3, kinds[i]));
		assertTrue(has(1, ERRORMARK) && has(1, BOOKMARK7));
		assertEquals(10, mgr.getExcuteLine());
		// Removing the four characters joins the lines again and moves every later mark back up,
		// reported only as r1.
		editor.remove(8, 4);
		for (int i = 0; i < kinds.length; i++)
			assertTrue(kinds[i] + "", has(i + 3, kinds[i]) && !has(i + 4, kinds[i]));
		assertTrue(has(1, ERRORMARK) && has(1, BOOKMARK7));
		assertEquals(9, mgr.getExcuteLine());
		assertEquals("i1r1", told.toString());
	}

	/** removals that join lines (no bit), delete the start line (1), the end line (2) or both (3) */
	@Test
	public void removedLinesTakeTheirMarks() {
		add(3, ERRORMARK);
		add(4, ERRORMARK);
		add(3, BREAKPOINTMARK);
		add(4, BREAKPOINTMARK);
		editor.remove(3 * 6 + 2, 6); // "ne3\nli": lines 3 and 4 joined
		assertTrue(has(3, ERRORMARK) && has(3, BREAKPOINTMARK));
		assertEquals(1, mgr.getMarkCount(ERRORMARK));
		assertEquals(1, mgr.getMarkCount(BREAKPOINTMARK));

		add(4, BOOKMARK5);
		add(5, ERRORMARK);
		add(5, WAIT_RUNNINGMARK);
		add(5, BOOKMARK6);
		editor.remove(4 * 6, 6); // "line5\n"
		assertEquals(-1, mgr.getBookMarkLine(BOOKMARK5));
		assertEquals(4, mgr.getBookMarkLine(BOOKMARK6));
		assertTrue(has(4, ERRORMARK) && has(4, WAIT_RUNNINGMARK));
		assertEquals(2, mgr.getMarkCount(ERRORMARK));

		add(3, BOOKMARK5);
		editor.remove(4 * 6 - 1, 6); // "\nline6"
		assertEquals(1, mgr.getMarkCount(ERRORMARK) + mgr.getMarkCount(WAIT_RUNNINGMARK));
		assertEquals(-1, mgr.getBookMarkLine(BOOKMARK6));
		assertTrue(has(3, ERRORMARK) && has(3, BREAKPOINTMARK));
		assertEquals(3, mgr.getBookMarkLine(BOOKMARK5));

		add(4, CHECK_ERRORMARK);
		add(5, BREAKPOINTMARK);
		editor.remove(3 * 6, 11); // "line4\nline7": line 3 left empty
		assertEquals(0, mgr.getMarkCount(ERRORMARK) + mgr.getMarkCount(CHECK_ERRORMARK));
		assertEquals(-1, mgr.getBookMarkLine(BOOKMARK5));
		assertTrue(has(4, BREAKPOINTMARK) && !has(3, BREAKPOINTMARK));

		add(4, ERRORMARK);
		editor.remove(3 * 6 + 1, 5); // "line8", the text of line 4 only
		assertEquals(0, mgr.getMarkCount(ERRORMARK) + mgr.getMarkCount(BREAKPOINTMARK));
		add(5, WAIT_RUNNINGMARK);
		editor.remove(3 * 6 + 1, 1); // the break of empty line 4
		assertTrue(has(4, WAIT_RUNNINGMARK));
		assertEquals("line2\n\nline9", editor.getText().substring(12));
		add(3, BOOKMARK8);
		editor.remove(2 * 6 + 2, 7); // "ne2\n\nli": the empty line between goes
		assertEquals(-1, mgr.getBookMarkLine(BOOKMARK8));
		assertTrue(has(2, WAIT_RUNNINGMARK));
	}

	/** the gutter paints each mark's icon on its row */
	@Test
	public void gutterPaintsMarkIcons() {
		ScrollPane sp = new ScrollPane(editor);
		MarkComponent mc = new MarkComponent(mgr, editor);
		sp.addMarkComponent(mc);
		mc.setMarkEnable(true);
		JFrame frame = new JFrame();
		frame.getContentPane().add(sp);
		frame.setSize(300, 300);
		frame.setVisible(true);
		OnEdt.settle(300);
		try {
			add(1, WAIT_RUNNINGMARK);
			editor.setCaretPosition(3 * 6);
			key(KeyEvent.VK_2, InputEvent.CTRL_MASK);
			BufferedImage img = new BufferedImage(20, mc.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics g = img.getGraphics();
			g.setColor(Color.MAGENTA);
			// The magenta fill shows which rows the gutter painted over, since rows without a mark
			// keep it.
			g.fillRect(0, 0, 20, mc.getHeight());
			mc.paint(g);
			String rows = "";
			for (int row = 0; row < 5; row++)
				for (int x = 0; x < 12; x++)
					if (img.getRGB(x, row * editor.getLineHeight() + 6) != Color.MAGENTA.getRGB()) {
						rows += row;
						break;
					}
			assertEquals("13", rows);
		} finally {
			frame.dispose();
		}
	}
}
