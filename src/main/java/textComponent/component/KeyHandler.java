package textComponent.component;

import java.awt.event.KeyEvent;

/**
 * Base for key handlers; subclasses decide how each key event is handled.
 */
public abstract class KeyHandler {
	public KeyHandler(){}

	/**
	 * Handle the input key
	 * 
	 */
	protected abstract void processKeyEvent(KeyEvent e);
}
