package textComponent.buffer;

import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

/**
 * Runs each test, with its @Before and @After, on the event thread.
 */
public class OnEdt implements TestRule {
	public Statement apply(final Statement base, Description d) {
		return new Statement() {
			public void evaluate() throws Throwable {
				final Throwable[] t = new Throwable[1];
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						try {
							base.evaluate();
						} catch (Throwable e) {
							t[0] = e;
						}
					}
				});
				if (t[0] != null)
					throw t[0];
			}
		};
	}

	/**
	 * Lets the event thread handle what is queued (resize events, layout) for a while.
	 */
	public static void settle(int ms) {
		final SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
		Timer t = new Timer(ms, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				loop.exit();
			}
		});
		t.setRepeats(false);
		t.start();
		loop.enter();
	}
}
