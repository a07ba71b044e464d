package textComponent.component;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

/**
 * Base for mouse handlers; the Editor hands its mouse events to one.
 */
public abstract class MouseHandler {
	public MouseHandler(){}

	protected abstract void processMouseEvent(MouseEvent e);

	protected abstract void processMouseMotionEvent(MouseEvent e);

	protected abstract void processMouseWheelEvent(MouseWheelEvent e);
}
