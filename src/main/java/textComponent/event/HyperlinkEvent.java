package textComponent.event;

import java.util.EventObject;

/**
 * The pointer entered (type 0), left (type 1) or clicked (type 2) a link; url is the link's text.
 */
public class HyperlinkEvent extends EventObject {

	private byte type;

	private String url;

	public HyperlinkEvent(Object source, byte type, String url) {
		super(source);
		this.type = type;
		this.url = url;
	}

	public byte getEventType() {
		return type;
	}

	public String getUrl() {
		return url;
	}
}
