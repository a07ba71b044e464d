package textComponent.component;

import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;

/**
 * A label that shows its text over several lines, one for each line break.
 */
public class MultiLabel extends Box {

	public MultiLabel() {
		super(BoxLayout.Y_AXIS);
	}

	public void setText(String text) {
		removeAll();
		if (text != null) {
			StringTokenizer st = new StringTokenizer(text, "\r\n");
			while (st.hasMoreTokens()) {
				add(new JLabel(st.nextToken()));
			}
		}
		revalidate();
		repaint();
	}
}
