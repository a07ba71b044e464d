/*
 * Covers DefaultTraceImp's level filter, console output and log files with their rollover,
 * Editor's out-of-memory dialog through SafeUtil, and the main methods of several classes. Console
 * output is captured by swapping System.out for a buffer while a Runnable runs. The shared trace
 * object is put in screen mode for the class; tests needing file output make their own
 * DefaultTraceImp. Dialog texts are checked against the textComponent.component.dialog.Res bundle,
 * not fixed strings.
 */
package textComponent.log;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

import textComponent.buffer.Buffer;
import textComponent.buffer.NormalMarkCollection;
import textComponent.buffer.foldHandler.DefaultFoldHandler;
import textComponent.component.Editor;
import textComponent.component.MultiLabel;
import textComponent.component.dialog.DefaultErrorDialog;
import textComponent.component.dialog.MessageDialog;
import textComponent.painter.CharacterStyle;
import textComponent.util.KeyWordSet;
import textComponent.util.SafeUtil;

/**
 * J26 logging, J27 the out-of-memory report, J28 the small mains.
 */
public class TraceTest {
	static {
		((DefaultTraceImp) DebugTracer.getTraceObj()).setScreenMode(true);
	}

	private static final ResourceBundle RES = ResourceBundle.getBundle("textComponent.component.dialog.Res");

	/** what System.out receives while r runs (a trace object in screen mode made within it too) */
	private static String out(Runnable r) {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Autoflush so every record is in the buffer when it is read.
		System.setOut(new PrintStream(bytes, true));
		try {
			r.run();
		} finally {
			// Restored in finally so later tests print to the real console even when r throws.
			System.setOut(old);
		}
		return bytes.toString();
	}

	@Test
	public void levelsOnOffAndScreenMode() {
		final DefaultTraceImp t = new DefaultTraceImp();
		String s = out(new Runnable() {
			public void run() {
				t.setScreenMode(true);
				// The default level lets debug through; once the level is warning, info is
				// dropped.
				t.traceDebug("d1");
				t.setTraceLevel(DefaultTraceImp.WARNING_LEVEL);
				t.traceInfo("i2");
				t.traceWarning("w3");
				t.trace(DefaultTraceImp.ERROR_LEVEL, "mod", "fn", "e4");
				// With debug off, both an error record and an exception are dropped; turned back
				// on, an exception prints with its stack trace.
				t.setEnableDebug(false);
				t.traceError("e5");
				t.trace(new IllegalStateException("x6"));
				t.setEnableDebug(true);
				t.trace(new IllegalStateException("x7"));
			}
		});
		// Records separate fields with '|', a missing level, module or function showing as a
		// blank.
		assertTrue(s, s.contains("| |d1"));
		assertFalse(s.contains("i2"));
		assertTrue(s, s.contains("|WARNING| | |w3"));
		assertTrue(s, s.contains("|ERROR|mod|fn|e4"));
		assertFalse(s.contains("e5") || s.contains("x6"));
		assertTrue(s, s.contains("|ERROR| | |x7") && s.contains("java.lang.IllegalStateException: x7\n\tat "));
		// Each record starts with the thread name in brackets.
		assertTrue(s.startsWith("[" + Thread.currentThread().getName() + "]"));
		try {
			// An out-of-range level is rejected and the previous level kept.
			t.setTraceLevel(5);
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals(DefaultTraceImp.WARNING_LEVEL, t.getTraceLevel());
		}
	}

	/** records go to TextComponentTrace_*.txt in the log folder, and a new file past 5 MB */
	@Test
	public void logFolderAndNewFilePastFiveMegabytes() throws Exception {
		File dir = Files.createTempDirectory("trace").toFile();
		// Neither a nor b exists yet; the first record must create both for the single-file check
		// to pass.
		File logs = new File(dir, "a/b");
		DefaultTraceImp t = new DefaultTraceImp();
		t.setLogFileDirectory(logs.getPath());
		t.traceError("first record");
		File[] files = logs.listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().matches("TextComponentTrace_.*\\.txt"));
		assertTrue(new String(Files.readAllBytes(files[0].toPath())).contains("|ERROR| | |first record"));

		// Six records of about 1 MB: the first record and five of these push the first file past
		// 5,000,000 bytes, still under 5 MiB, so the sixth starts a new file.
		char[] mb = new char[1000 * 1000];
		Arrays.fill(mb, 'm');
		for (int i = 1; i <= 6; i++)
			t.traceInfo(i + new String(mb));
		t.closeOutputWriter();
		files = logs.listFiles();
		// The first name in sort order is taken as the first file.
		Arrays.sort(files);
		assertEquals(2, files.length);
		assertTrue(files[0].length() > 5000000 && files[0].length() < 5 * 1024 * 1024);
		String second = new String(Files.readAllBytes(files[1].toPath()));
		assertTrue(second.contains("6mmm") && !second.contains("5mmm"));
		try {
			// A path below a regular file cannot be a folder and is rejected.
			t.setLogFileDirectory(files[0].getPath() + "/x");
			fail();
		} catch (IllegalArgumentException e) {
		}
		// a record that cannot be written (the folder is a file) is not carried into the next
		final DefaultTraceImp u = new DefaultTraceImp();
		// files[0] is a file, so this record cannot be written.
		u.setLogFileDirectory(files[0].getPath());
		u.traceInfo("lost record");
		String s = out(new Runnable() {
			public void run() {
				u.setScreenMode(true);
				u.traceInfo("next record");
			}
		});
		assertTrue(s, s.contains("| |next record") && !s.contains("lost record"));
		// the shared trace object does not trace its own failed write again, without end
		DefaultTraceImp shared = (DefaultTraceImp) DebugTracer.getTraceObj();
		shared.setLogFileDirectory(files[0].getPath());
		shared.setScreenMode(false);
		// The finally brings screen mode back so later tests print to the console.
		try {
			shared.traceError("lost");
			shared.trace(new IllegalStateException("lost"));
		} finally {
			shared.setScreenMode(true);
		}
		for (int i = 0; i < files.length; i++)
			files[i].delete();
		assertTrue(logs.delete() && logs.getParentFile().delete() && dir.delete());
	}

	/** the dialog class Editor.registerErrorDialog names */
	public static class Dialog implements MessageDialog {
		/**
		 * Each call appends to this record in order, so the test sees both which calls ran and
		 * their sequence; it is static because the editor, not the test, makes the instance from
		 * the registered class name.
		 */
		static String told = "";
		public Dialog() { told += "new "; }
		public void init() { told += "init "; }
		public void setTitle(String title) { told += title + " "; }
		public void setCaption(String caption) { told += caption + " "; }
		public void setDetailMessage(String detailMessage) { told += detailMessage + " "; }
		public void showDialog() { told += "shown"; }
	}

	@Test
	public void outOfMemoryShowsTheRegisteredDialog() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				Editor editor = new Editor(new Buffer() {
					// Any insert over 3 chars fails, so "abc" goes in and "abcd" takes the
					// out-of-memory path.
					public void insert(int offset, String str, CharacterStyle style) {
						if (str.length() > 3)
							throw new OutOfMemoryError("test");
						super.insert(offset, str, style);
					}
				});
				editor.registerErrorDialog(Dialog.class.getName());
				// 0 on success with no dialog; -1 when the insert ran out of memory, the text left
				// as it was.
				assertEquals(0, SafeUtil.insertString(editor, "abc", null));
				assertEquals("", Dialog.told);
				assertEquals(-1, SafeUtil.insertString(editor, "abcd", null));
				assertEquals("abc", editor.getText());
			}
		});
		// Expected calls: constructor, init, the three bundle texts, then showDialog.
		assertEquals("new init " + RES.getString("title") + " " + RES.getString("caption") + " "
				+ RES.getString("detailMsg") + " shown", Dialog.told);
	}

	/**
	 * Depth-first search for a component of exactly that class, subclasses not matching; a subtree
	 * holding the match is searched twice.
	 */
	private static Component find(Container c, Class type) {
		for (int i = 0; i < c.getComponentCount(); i++) {
			Component child = c.getComponent(i);
			if (child.getClass() == type)
				return child;
			if (child instanceof Container && find((Container) child, type) != null)
				return find((Container) child, type);
		}
		return null;
	}

	@Test
	public void editorMainShowsItsText() throws Exception {
		Editor.main(new String[0]);
		final Editor[] found = new Editor[1];
		// Polls up to 50 times, 100 ms apart, on the event thread for a showing frame whose editor
		// holds the expected text, then disposes it.
		for (int n = 0; n < 50 && found[0] == null; n++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					Frame[] frames = Frame.getFrames();
					for (int i = 0; i < frames.length; i++) {
						Editor e = (Editor) find(frames[i], Editor.class);
						if (frames[i].isShowing() && e != null && "dajsofiasjfiosjdf".equals(e.getText())) {
							found[0] = e;
							frames[i].dispose();
						}
					}
				}
			});
		}
		assertNotNull(found[0]);
	}

	/** the dialog main makes is not modal: main returns and the dialog stays until OK */
	@Test
	public void errorDialogMainShowsTheDialog() throws Exception {
		// main gets its own thread so a main that blocked would still be alive after the join.
		Thread main = new Thread() {
			public void run() {
				DefaultErrorDialog.main(new String[0]);
			}
		};
		main.start();
		final DefaultErrorDialog[] dlg = new DefaultErrorDialog[1];
		for (int n = 0; n < 50 && dlg[0] == null; n++) {
			Thread.sleep(100);
			Window[] w = Window.getWindows();
			for (int i = 0; i < w.length; i++)
				if (w[i] instanceof DefaultErrorDialog && w[i].isShowing())
					dlg[0] = (DefaultErrorDialog) w[i];
		}
		assertNotNull(dlg[0]);
		main.join(5000);
		assertFalse(main.isAlive());
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				assertEquals(RES.getString("title"), dlg[0].getTitle());
				MultiLabel caption = (MultiLabel) find(dlg[0].getContentPane(), MultiLabel.class);
				assertEquals(RES.getString("caption"), ((JLabel) caption.getComponent(0)).getText());
				assertEquals(RES.getString("detailMsg"),
						((JTextArea) find(dlg[0].getContentPane(), JTextArea.class)).getText());
				JButton ok = (JButton) find(dlg[0].getContentPane(), JButton.class);
				assertEquals(RES.getString("ok"), ok.getText());
				// Clicking OK must dispose the dialog, checked by isDisplayable.
				ok.doClick();
			}
		});
		assertFalse(dlg[0].isDisplayable());
	}

	@Test
	public void mainsPrint() {
		String s = out(new Runnable() {
			public void run() {
				NormalMarkCollection.main(new String[0]);
				DefaultFoldHandler.main(new String[0]);
				KeyWordSet.main(new String[0]);
			}
		});
		// The three mains print in call order; this is their combined output.
		assertEquals("index is: 2\nfalse\nstt 0 len 2\nstt 2 len 1\nstt 3 len 2\nstt 5 len 2\n", s);
	}
}
