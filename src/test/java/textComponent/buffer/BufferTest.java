/*
 * Checks the editing buffer through its public calls: Buffer's line table, undo and redo with a
 * limit and compound steps, and fold levels from braces and block comments. It also covers
 * ContentManager's gap storage and ExtBuffer's per-character styles. Each test builds its own
 * buffer, edits it and compares the result with values worked out by hand. assertLines rebuilds
 * the whole line table from the '\n's of the expected text, and runs prints style runs as one
 * compact string, so a single equality covers a whole range.
 */
package textComponent.buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.text.Segment;

import org.junit.BeforeClass;
import org.junit.Test;

import textComponent.event.BufferListener;
import textComponent.event.CharacterStyleListener;
import textComponent.log.DebugTracer;
import textComponent.log.DefaultTraceImp;
import textComponent.painter.CharacterStyle;
import textComponent.util.IntegerArray;

public class BufferTest {
	private static final CharacterStyle A = new CharacterStyle(), B = new CharacterStyle(), C = new CharacterStyle();

	@BeforeClass
	public static void quietLog() {
		((DefaultTraceImp) DebugTracer.getTraceObj()).setScreenMode(true);
	}

	/** the text and every line's start, end, text and offsets' line must agree with the '\n's */
	private static void assertLines(Buffer b, String text) {
		assertEquals(text, b.getText(0, b.getLength()));
		// The -1 limit keeps trailing empty strings, so "" counts as one line and "ad\nef\n" as
		// three, as in a buffer whose last line is empty.
		String[] lines = text.split("\n", -1);
		assertEquals(lines.length, b.getLineCount());
		int pos = 0;
		for (int i = 0; i < lines.length; i++) {
			assertEquals(pos, b.getLineStartOffset(i));
			assertEquals(pos + lines[i].length() + 1, b.getLineEndOffset(i));
			assertEquals(lines[i], b.getLineText(i));
			assertEquals(i, b.getLineOfOffset(pos));
			assertEquals(i, b.getLineOfOffset(pos + lines[i].length()));
			pos += lines[i].length() + 1;
		}
	}

	/** style runs as "end+name" pairs, the ends relative to the range start; '-' is no style */
	private static String runs(ExtBuffer b, int line, int stt, int len) {
		List out = new ArrayList();
		// A line of zero or more asks for that line's runs; a negative line asks for the range
		// stt..stt+len instead.
		if (line >= 0)
			b.getLineStyle(line, out);
		else
			b.getStyle(stt, len, out);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < out.size(); i++) {
			LineStyleInfo info = (LineStyleInfo) out.get(i);
			CharacterStyle s = info.getStyle();
			// Each end is the last offset the run covers: "1A 3B 10A" means offsets 0-1 A, 2-3 B
			// and 4-10 A.
			sb.append(i == 0 ? "" : " ").append(info.getEOffset()).append(s == A ? "A" : s == B ? "B" : s == C ? "C" : "-");
		}
		return sb.toString();
	}

	@Test
	public void lineTableFollowsMultiLineInsertsAndRemovals() {
		Buffer b = new Buffer();
		assertLines(b, "");
		b.insert(0, "ab\ncd\nef", null);
		assertLines(b, "ab\ncd\nef");
		b.insert(4, new Segment("X\nY\n".toCharArray(), 0, 4), null);
		assertLines(b, "ab\ncX\nY\nd\nef");
		b.remove(1, 6);
		assertLines(b, "a\nd\nef");
		b.remove(1, 1);
		b.insert(b.getLength(), "\n", null);
		assertLines(b, "ad\nef\n");
		b.remove(0, b.getLength());
		assertLines(b, "");
	}

	/** loading a text tells the listeners, before and after, that every old line break went */
	@Test
	public void loadTextTellsTheLinesRemoved() {
		Buffer b = new Buffer();
		b.insert(0, "ab\ncd\nef", null);
		final StringBuffer told = new StringBuffer();
		b.addBufferListener(new BufferListener() {
			public void contentInserted(int startLine, int offset, int numLines, int length) {
				told.append("inserted " + numLines + " ");
			}
			public void preContentRemoved(int startLine, int offset, int numLines, int length) {
				told.append("pre " + numLines + " ");
			}
			public void contentRemoved(int startLine, int offset, int numLines, int length) {
				told.append("removed " + numLines + " ");
			}
		});
		IntegerArray ends = new IntegerArray(2);
		ends.add(2);
		ends.add(4);
		b.loadText(new Segment("x\ny".toCharArray(), 0, 3), ends, null);
		assertLines(b, "x\ny");
		// The two old breaks are reported removed, pre notice first, before the one break of the
		// new text is reported inserted.
		assertEquals("pre 2 removed 2 inserted 1 ", told.toString());
	}

	@Test
	public void undoLimitCompoundEditsAndRedo() {
		Buffer b = new Buffer();
		b.setUndoLimit(3);
		b.insert(0, "a", null);
		b.insert(1, "b", null);
		b.insert(2, "c", null);
		b.compoundEditBegin();
		b.remove(0, 1);
		b.compoundEditBegin();
		b.insert(2, "Z", null);
		b.compoundEditEnd();
		b.insert(0, "Y", null);
		b.compoundEditEnd();
		// Inside the compound step the text goes "bc", then "bcZ", then "YbcZ".
		assertEquals("YbcZ", b.getText(0, 4));
		// the compound edit is one step, and the limit dropped the oldest ("a")
		assertEquals(1, b.undo());
		assertLines(b, "abc");
		b.undo();
		b.undo();
		// Only the "b" and "c" steps undo after the compound one, so this fourth undo returns -1
		// and "a" stays.
		assertEquals(-1, b.undo());
		assertLines(b, "a");
		assertEquals(2, b.redo());
		b.insert(0, "Q", null);
		assertFalse(b.canRedo());
		assertEquals(-1, b.redo());
		// lowering the limit while steps wait for redo must keep the next redo, not drop it
		b.undo();
		b.undo();
		// The redo list holds the "b" insert and the "Q" insert; with limit 1 only "b", the next
		// one, survives.
		b.setUndoLimit(1);
		b.redo();
		assertLines(b, "ab");
		assertFalse(b.canRedo());
	}

	@Test
	public void foldLevelsFollowEdits() {
		Buffer b = new Buffer();
		b.insert(0, "a\nb\nc\n}", null);
		assertEquals(0, b.getFoldLevel(3));
		b.insert(1, "{", null);
		assertEquals(1, b.getFoldLevel(1));
		assertEquals(1, b.getFoldLevel(3));
		assertTrue(b.isFoldStart(0));
		b.insert(b.getLineStartOffset(2), "/*\n", null);
		assertEquals(2, b.getFoldLevel(4));
		b.remove(1, 1);
		assertEquals(0, b.getFoldLevel(1));
		assertEquals(1, b.getFoldLevel(4));
		assertFalse(b.isFoldStart(0));
	}

	@Test
	public void contentCopiesOnlyAcrossTheGap() {
		ContentManager c = new ContentManager();
		c.insert(0, "abcdef");
		c.insert(3, "XY");
		Segment s = new Segment();
		// The flag is true only when the range crosses the gap after "XY" and had to be copied:
		// "abcXY" and "def" each lie on one side, "Yd" crosses it.
		assertFalse(c.getText(0, 5, s));
		assertEquals("abcXY", s.toString());
		assertFalse(c.getText(5, 3, s));
		assertEquals("def", s.toString());
		assertTrue(c.getText(4, 2, s));
		assertEquals("Yd", s.toString());
		char[] big = new char[3000];
		Arrays.fill(big, 'm');
		// A 3000-character insert makes the storage grow; removing all but two of them checks that
		// the text still joins correctly across the gap.
		c.insert(1, new Segment(big, 0, big.length));
		c.remove(2, 2998);
		assertEquals("ammbcXYdef", c.getText(0, c.getLength()));
		// a removal's undo keeps its own copy of text that the next insert overwrites
		Buffer b = new Buffer();
		b.setUndoLimit(5);
		b.insert(0, "abcdef", null);
		// The text goes "abcdef", "adef", then "aXYZdef", and two undos must give back "abcdef".
		b.remove(1, 2);
		b.insert(1, "XYZ", null);
		b.undo();
		b.undo();
		assertLines(b, "abcdef");
	}

	@Test
	public void stylesStayOnTheirTextThroughEditsUndoAndRedo() {
		ExtBuffer b = new ExtBuffer();
		b.setUndoLimit(10);
		final List events = new ArrayList();
		b.addCharacterStyleListener(new CharacterStyleListener() {
			public void CharacterStyleChanged(int offset, int len, CharacterStyle style) {
				events.add(offset + ":" + len);
				events.add(style);
			}
		});
		b.insert(0, "aaaa\naaaa", A);
		b.insert(2, "bb", B);
		assertEquals("1A 3B 10A", runs(b, -1, 0, 11));
		b.setStyle(3, 5, C);
		assertEquals(Arrays.asList(new Object[] { "3:5", C }), events);
		// Offsets 3-7 become C, splitting the B run and the A run after it; the listener gets a
		// single event with that exact range and style.
		assertEquals("1A 2B 7C 10A", runs(b, -1, 0, 11));
		assertEquals("1A 2B 5C", runs(b, 0, 0, 0));
		assertEquals("0C 3A", runs(b, 1, 0, 0));
		b.remove(2, 3);
		// Removing offsets 2-4 ("bba") moves the C run from 5-7 to 2-4 and the last A run to 5-7.
		assertEquals("1A 4C 7A", runs(b, -1, 0, 8));
		// undoing the removal puts its text back unstyled; the text after it keeps its styles
		b.undo();
		assertEquals("2C 5A", runs(b, -1, 5, 6));
		b.undo();
		assertEquals("aaaa\naaaa", b.getText(0, b.getLength()));
		// The second undo removes "bb"; setStyle was not an undo step, and the 'a' put back at
		// offset 2 stays unstyled.
		assertEquals("1A 2- 5C 8A", runs(b, -1, 0, 9));
		b.redo();
		assertEquals("1A 3B 4- 7C 10A", runs(b, -1, 0, 11));
		b.setStyle(2, 2, A);
		// A on 2-3 merges with the A run before it into one run ending at 3.
		assertEquals("3A 4- 7C 10A", runs(b, -1, 0, 11));
		b.setStyle(5, 3, A);
		assertEquals("3A 4- 10A", runs(b, -1, 0, 11));
		b.remove(4, 1);
		b.insert(0, "x", A);
		// Deleting the one unstyled character and inserting an A character leaves a single merged
		// run over all 11 offsets.
		assertEquals("10A", runs(b, -1, 0, 11));
		try {
			// 10+2 goes past the length 11, and a zero length is rejected too.
			b.setStyle(10, 2, A);
			fail();
		} catch (IllegalArgumentException e) {
		}
		try {
			b.setStyle(0, 0, A);
			fail();
		} catch (IllegalArgumentException e) {
		}
	}
}
