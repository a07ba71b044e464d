/*
 * Presents a Segment's characters as a CharSequence without copying; indexes count from
 * seg.offset, and subSequence shares the same array.
 */
package textComponent.util;

import javax.swing.text.Segment;

/**
 * 以Segment为内容的CharSequence实现,不复制字符数组
 */
public class CharSequenceImp implements CharSequence {

	Segment seg=null;

	public CharSequenceImp(Segment seg) {
		this.seg = seg;
	}
	
	public char charAt(int index) {
		return seg.array[seg.offset+index];
	}

	public int length() {
		return seg.count;
	}

	public CharSequence subSequence(int start, int end) {
		Segment sub=new Segment(seg.array,seg.offset+start,end-start);
		return new CharSequenceImp(sub);
	}

}
