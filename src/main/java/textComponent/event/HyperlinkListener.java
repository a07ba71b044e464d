/*
 * Declares one callback that takes a HyperlinkEvent, whose type says enter, leave or click.
 */
package textComponent.event;

import java.util.EventListener;

public interface HyperlinkListener extends EventListener {
	public void hyperlinkUpdate(HyperlinkEvent e);
}
