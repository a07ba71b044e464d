package textComponent.event;

import java.util.EventObject;

/**
 * A fold of lines start to end collapsed (type 0) or expanded (type 1).
 */
public class FoldChangeEvent extends EventObject {

	private byte type;

	private int start;

	private int end;

	public FoldChangeEvent(Object source, byte type, int start, int end) {
		super(source);
		this.type = type;
		this.start = start;
		this.end = end;
	}

	public byte getType() {
		return type;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}
}
