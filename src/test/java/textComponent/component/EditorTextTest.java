/*
 * Drives an Editor shown in a frame through its text API, its keyboard handling and the file
 * helpers, with each test run on the event thread by the OnEdt rule and given a temporary folder
 * for files. Key strokes are built as the toolkit would send them and dispatched straight to the
 * editor, so no focus or real input is needed. Each test gets a fresh editor with an undo limit of
 * 100, and the frame is disposed after it.
 */
package textComponent.component;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.text.BadLocationException;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import textComponent.buffer.Buffer;
import textComponent.buffer.OnEdt;
import textComponent.log.DebugTracer;
import textComponent.log.DefaultTraceImp;
import textComponent.util.SafeUtil;

public class EditorTextTest {
	/**
	 * Extended modifier masks, passed unchanged as the modifiers of every dispatched KeyEvent.
	 */
	private static final int CTRL = InputEvent.CTRL_DOWN_MASK, SHIFT = InputEvent.SHIFT_DOWN_MASK;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Rule
	public OnEdt edt = new OnEdt();

	private JFrame frame;

	private Editor ed;

	@BeforeClass
	public static void quietLog() {
		((DefaultTraceImp) DebugTracer.getTraceObj()).setScreenMode(true);
	}

	@Before
	public void open() {
		ed = new Editor(new Buffer());
		// This limit is the bound j6 checks: of the 101 typed k steps only the last 100 stay
		// undoable.
		ed.setUndoLimit(100);
		frame = new JFrame();
		frame.getContentPane().add(ed);
		frame.setSize(400, 300);
		frame.setVisible(true);
	}

	@After
	public void close() {
		frame.dispose();
	}

	/** one key stroke as the toolkit sends it: pressed, typed (when c is a character), released */
	private void key(int code, char c, int mods) {
		// One time stamp is shared by all three events of the stroke.
		long t = System.currentTimeMillis();
		ed.dispatchEvent(new KeyEvent(ed, KeyEvent.KEY_PRESSED, t, mods, code, c));
		// Keys without a character, such as arrows or Ctrl combinations sent with CHAR_UNDEFINED,
		// get no KEY_TYPED event, as from the toolkit.
		if (c != KeyEvent.CHAR_UNDEFINED)
			ed.dispatchEvent(new KeyEvent(ed, KeyEvent.KEY_TYPED, t, mods, KeyEvent.VK_UNDEFINED, c));
		ed.dispatchEvent(new KeyEvent(ed, KeyEvent.KEY_RELEASED, t, mods, code, c));
	}

	private void type(String s) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// An upper-case letter is sent as the lower-case key's code with Shift held, so 'Y'
			// becomes VK_Y with SHIFT and typed char 'Y'.
			key(KeyEvent.getExtendedKeyCodeForChar(Character.toLowerCase(c)), c, Character.isUpperCase(c) ? SHIFT : 0);
		}
	}

	@Test
	public void j2LoadFileEndsLinesAtLfCrLfAndCr() throws Exception {
		File f = tmp.newFile("t.txt");
		FileOutputStream out = new FileOutputStream(f);
		// Mixed endings: CR LF after a, LF after b, a lone CR after c and LF after d; all five
		// must come back as lines split on '\n'.
		out.write("a\r\nb\nc\rd\ne".getBytes("UTF-8"));
		out.close();
		ed.setText("old text");
		SafeUtil.loadFile(ed, null, f.getAbsolutePath());
		assertEquals("a\nb\nc\nd\ne", ed.getText());
		assertEquals(5, ed.getLineCount());
		assertEquals("c", ed.getLineText(2));
		assertEquals(6, ed.getLineStartOffset(3));
		assertEquals(0, ed.getCaretPosition());
		// Loading leaves no undo history, so the Ctrl+Z below must not bring back "old text".
		assertFalse(ed.canUndo());
		key(KeyEvent.VK_Z, (char) 26, CTRL);
		assertEquals("a\nb\nc\nd\ne", ed.getText());
		try {
			SafeUtil.loadFile(ed, null, new File(tmp.getRoot(), "none.txt").getPath());
			fail();
		} catch (FileNotFoundException e) {
		}
	}

	@Test
	public void j3TypingAndEditingKeys() throws Exception {
		ed.setText("ab\ncd");
		ed.setCaretPosition(1);
		// The caret sits between a and b, so xY goes in there.
		type("xY");
		assertEquals("axYb\ncd", ed.getText());
		key(KeyEvent.VK_ENTER, '\n', 0);
		key(KeyEvent.VK_TAB, '\t', 0);
		assertEquals("axY\n\tb\ncd", ed.getText());
		assertEquals(1, ed.getCaretLine());
		// From "axY\n\tb\ncd" with the caret at 5, the two backspaces remove the tab and the line
		// break, and Delete then removes b, leaving the caret at 3.
		key(KeyEvent.VK_BACK_SPACE, '\b', 0);
		key(KeyEvent.VK_BACK_SPACE, '\b', 0);
		key(KeyEvent.VK_DELETE, (char) 127, 0);
		assertEquals("axY\ncd", ed.getText());
		assertEquals(3, ed.getCaretPosition());
		// Offsets 1..5 cover "xY\nc"; typing z replaces them, giving "azd" with the caret after z.
		ed.select(1, 5);
		type("z");
		assertEquals("azd", ed.getText());
		assertEquals(2, ed.getCaretPosition());
		// Read-only: neither typed text, editing keys nor typing over a selection may change the
		// text.
		ed.setEditable(false);
		type("Q");
		key(KeyEvent.VK_ENTER, '\n', 0);
		key(KeyEvent.VK_TAB, '\t', 0);
		key(KeyEvent.VK_BACK_SPACE, '\b', 0);
		key(KeyEvent.VK_DELETE, (char) 127, 0);
		ed.select(0, 3);
		type("w");
		assertEquals("azd", ed.getText());
	}

	@Test
	public void j6UndoRedoKeysKeepAtMostHundredSteps() throws Exception {
		ed.setText("ab");
		// Dropping the setText step means the undo steps below come only from keys.
		ed.clearUndo();
		ed.setCaretPosition(2);
		type("xy");
		key(KeyEvent.VK_BACK_SPACE, '\b', 0);
		// The first undo reverses the backspace and puts the caret back at 4; the following undos
		// return to "ab".
		key(KeyEvent.VK_Z, (char) 26, CTRL);
		assertEquals("abxy", ed.getText());
		assertEquals(4, ed.getCaretPosition());
		key(KeyEvent.VK_Z, (char) 26, CTRL);
		key(KeyEvent.VK_Z, (char) 26, CTRL);
		key(KeyEvent.VK_Z, (char) 26, CTRL);
		assertEquals("ab", ed.getText());
		// Redo brings back just x, with the caret after it.
		key(KeyEvent.VK_Y, (char) 25, CTRL);
		assertEquals("abx", ed.getText());
		assertEquals(3, ed.getCaretPosition());
		char[] many = new char[101];
		Arrays.fill(many, 'k');
		type(new String(many));
		// After the redo of x and 101 typed k's, 102 undos can only reach back as far as the limit
		// keeps, leaving "abxk".
		for (int i = 0; i < 102; i++)
			key(KeyEvent.VK_Z, (char) 26, CTRL);
		assertEquals("abxk", ed.getText());
	}

	@Test
	public void j18TextApiAndBadArguments() throws Exception {
		ed.setText("ab\ncd");
		ed.setText("ab\ncd");
		// Offsets 1..3 of "ab\ncd" span b, the newline and c.
		assertEquals("b\nc", ed.getText(1, 3));
		ed.insert(2, "X");
		ed.append("\nef");
		ed.remove(0, 1);
		// insert at 2 gives "abX\ncd", append gives "abX\ncd\nef", and removing the first char
		// leaves "bX\ncd\nef".
		assertEquals("bX\ncd\nef", ed.getText());
		assertEquals(3, ed.getLineCount());
		assertEquals(3, ed.getLineStartOffset(1));
		assertEquals(6, ed.getLineEndOffset(1));
		// The last line has no newline, yet its end is 9, one past the length of 8.
		assertEquals(9, ed.getLineEndOffset(2));
		assertEquals(1, ed.getLineOfOffset(5));
		assertEquals(2, ed.getLineOfOffset(8));
		assertEquals("ef", ed.getLineText(2));
		// Out-of-range selection bounds are clamped: -3 becomes 0, an end below the start becomes
		// the start, and 99 becomes the length 5.
		ed.select(-3, 4);
		assertEquals(0, ed.getSelectionStart());
		assertEquals(4, ed.getSelectionEnd());
		// Replacing 0..4 ("bX\nc") with Q leaves "Qd\nef" with the caret after Q.
		ed.replaceSelection("Q");
		assertEquals("Qd\nef", ed.getText());
		assertEquals(1, ed.getCaretPosition());
		ed.select(4, 2);
		assertEquals(4, ed.getSelectionStart());
		assertEquals(4, ed.getSelectionEnd());
		ed.select(3, 99);
		assertEquals(5, ed.getSelectionEnd());
		// The read calls throw BadLocationException and the edit calls and setTabSize throw
		// IllegalArgumentException; the last assert shows none of them changed the text.
		try {
			ed.getText(-1, 1);
			fail();
		} catch (BadLocationException e) {
		}
		try {
			ed.getText(4, 2);
			fail();
		} catch (BadLocationException e) {
		}
		try {
			ed.getLineStartOffset(-1);
			fail();
		} catch (BadLocationException e) {
		}
		try {
			ed.getLineEndOffset(2);
			fail();
		} catch (BadLocationException e) {
		}
		try {
			ed.getLineOfOffset(6);
			fail();
		} catch (BadLocationException e) {
		}
		try {
			ed.insert(6, "x");
			fail();
		} catch (IllegalArgumentException e) {
		}
		try {
			ed.remove(4, 2);
			fail();
		} catch (IllegalArgumentException e) {
		}
		try {
			ed.setTabSize(0);
			fail();
		} catch (IllegalArgumentException e) {
		}
		assertEquals("Qd\nef", ed.getText());
	}

	@Test
	public void j19SaveJoinsLinesWithTheLineSeparatorInTheEncoding() throws Exception {
		File f = tmp.newFile("s.txt");
		String sep = System.getProperty("line.separator");
		ed.setText("a\n\u4e2d\u6587\n");
		ed.saveFile(f.getPath(), "UTF-16BE");
		// Each '\n' is written as line.separator and the text is encoded in the named charset; the
		// one-argument form below uses file.encoding.
		assertArrayEquals(("a" + sep + "\u4e2d\u6587" + sep).getBytes("UTF-16BE"), read(f));
		ed.saveFile(f.getPath());
		assertArrayEquals(("a" + sep + "\u4e2d\u6587" + sep).getBytes(System.getProperty("file.encoding")), read(f));
		// a text that fills the writer's 512K-char buffer exactly must still be written
		char[] full = new char[512 * 1024];
		Arrays.fill(full, 'w');
		ed.setText(new String(full));
		ed.saveFile(f.getPath(), "UTF-8");
		// Every 'w' is one UTF-8 byte, so the file length equals the char count.
		assertEquals(full.length, f.length());
		// an encoding the runtime lacks leaves the file as it was
		try {
			ed.saveFile(f.getPath(), "no-such-encoding");
			fail();
		} catch (UnsupportedCharsetException e) {
			// The rejected save keeps the previous file's length.
			assertEquals(full.length, f.length());
		}
	}

	/**
	 * Reads the whole file, looping because one read may return fewer bytes than asked.
	 */
	private static byte[] read(File f) throws Exception {
		java.io.FileInputStream in = new java.io.FileInputStream(f);
		byte[] b = new byte[(int) f.length()];
		int n = 0;
		while (n < b.length)
			n += in.read(b, n, b.length - n);
		in.close();
		return b;
	}
}
