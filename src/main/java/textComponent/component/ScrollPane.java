package textComponent.component;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;
import javax.swing.JScrollBar;

/**
 * Shows an Editor with a vertical and a horizontal scroll bar kept in step with its offsets, and
 * optionally a MarkComponent gutter at its left.
 */
public class ScrollPane extends JPanel {

	private Editor editor;

	private JPanel view;

	private JScrollBar vBar;

	private JScrollBar hBar;

	private MarkComponent markComponent;

	/**
	 * True while the bars are updated from the editor, so their events are not sent back to it.
	 */
	private boolean isUpdating = false;

	public ScrollPane(Editor editor) {
		super(new BorderLayout());
		this.editor = editor;
		view = new JPanel(new BorderLayout());
		view.add(editor, BorderLayout.CENTER);
		vBar = new JScrollBar(JScrollBar.VERTICAL);
		hBar = new JScrollBar(JScrollBar.HORIZONTAL);

		// the empty corner keeps the horizontal bar from running under the vertical one
		JPanel south = new JPanel(new BorderLayout());
		JPanel corner = new JPanel();
		corner.setPreferredSize(new Dimension(vBar.getPreferredSize().width, 0));
		south.add(hBar, BorderLayout.CENTER);
		south.add(corner, BorderLayout.EAST);

		add(view, BorderLayout.CENTER);
		add(vBar, BorderLayout.EAST);
		add(south, BorderLayout.SOUTH);
		installListeners();
		updateScrollBars();
	}

	private void installListeners() {
		editor.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				String name = evt.getPropertyName();
				if (Editor.SCROLL_P.equals(name) || Editor.HOFFSET_P.equals(name)
						|| Editor.VOFFSET_P.equals(name)
						|| Editor.RESIZE_P.equals(name))
					updateScrollBars();
			}
		});
		vBar.addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				if (!isUpdating && e.getValue() != editor.getVerticalOffset())
					editor.setVerticalOffset(e.getValue());
			}
		});
		hBar.addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				if (!isUpdating && e.getValue() != editor.getHorizontalOffset())
					editor.setHorizontalOffset(e.getValue());
			}
		});
	}

	/**
	 * Copies the editor's text size, view size and offsets into the bars. The vertical extent is
	 * the rows shown whole, so the bar's last value is the editor's last first line and the last
	 * line shows whole there. A bar's model shrinks the extent when value + extent would pass the
	 * maximum.
	 */
	private void updateScrollBars() {
		if (isUpdating)
			return;
		isUpdating = true;
		try {
			int lineHeight = Math.max(1, editor.getLineHeight());
			vBar.getModel().setRangeProperties(editor.getVerticalOffset(),
					editor.getVisibleLines() * lineHeight, 0, editor.getTextHeight(),
					vBar.getValueIsAdjusting());
			vBar.setUnitIncrement(lineHeight);
			vBar.setBlockIncrement(Math.max(1, editor.getVisibleLines() - 1)
					* lineHeight);
			hBar.getModel().setRangeProperties(editor.getHorizontalOffset(),
					editor.getWidth(), 0, editor.getMaxScreenWidth(),
					hBar.getValueIsAdjusting());
			hBar.setUnitIncrement(lineHeight);
			hBar.setBlockIncrement(Math.max(lineHeight, editor.getWidth()));
		} finally {
			isUpdating = false;
		}
	}

	/**
	 * Puts the gutter at the editor's left, replacing any earlier one.
	 */
	public void addMarkComponent(MarkComponent markComponent) {
		if (this.markComponent != null)
			view.remove(this.markComponent);
		this.markComponent = markComponent;
		if (markComponent != null)
			view.add(markComponent, BorderLayout.WEST);
		view.revalidate();
		view.repaint();
	}

	/**
	 * Returns the gutter, or null before addMarkComponent is called.
	 */
	public MarkComponent getMarkComponent() {
		return markComponent;
	}
}
