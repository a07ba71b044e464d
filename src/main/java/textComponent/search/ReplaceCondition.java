/*
 * Extends the search options with a replacement text and an in-selection flag. Regex and loop
 * search are always reported off, whatever was stored, and equality and copying cover both the
 * added and the inherited fields.
 */
package textComponent.search;

import java.util.Objects;

public class ReplaceCondition extends FindCondition {

	/**
	 * 替换字符串
	 */
	private String strReplace;

	/**
	 * 是否在选中文本中替换
	 */
	private boolean blReplaceInSelectText = false;

	public ReplaceCondition(String strSearchFor, String strReplace,
			boolean blReplaceInSelectText, boolean blDownDirection,
			boolean blCaseSensitive, boolean blWholeMatch) {
		super(strSearchFor, blDownDirection, blCaseSensitive, blWholeMatch);
		this.strReplace = strReplace;
		this.blReplaceInSelectText = blReplaceInSelectText;
	}

	/**
	 * 构造函数
	 */
	public ReplaceCondition() {
		super();
	}

	/**
	 * @return 返回 blReplaceInSelectText.
	 */
	public boolean isReplaceInSelectText() {
		return blReplaceInSelectText;
	}

	/**
	 * @param replaceInSelectText
	 *            要设置的 blReplaceInSelectText.
	 */
	public void setReplaceInSelectText(boolean replaceInSelectText) {
		this.blReplaceInSelectText = replaceInSelectText;
	}

	/**
	 * @return 返回 strReplace.
	 */
	public String getStrReplace() {
		return strReplace;
	}

	/**
	 * @param replace
	 *            要设置的 strReplace.
	 */
	public void setReplaceString(String replace) {
		this.strReplace = replace;
	}

	/**
	 * Stays false even after setRegex(true); the stored flag still takes part in equals and
	 * copyTo.
	 */
	public boolean isRegex() {
		return false;
	}
	
	public boolean isLoopSearch() {
		return false;
	}
	
	public boolean equals(Object object) {
		if (!(object instanceof ReplaceCondition))
			return false;
		if (getClass() != object.getClass())
			return false;
		ReplaceCondition condition = (ReplaceCondition) object;
		if (!Objects.equals(strReplace, condition.strReplace)) {
			return false;
		}
		if (blReplaceInSelectText != condition.blReplaceInSelectText)
			return false;
		return super.equals(object);
	}
	
	public void copyTo(FindCondition condition){
		// A target of another type is left wholly unchanged, inherited fields included.
		if(!(condition instanceof ReplaceCondition))
			return;
		super.copyTo(condition);
		((ReplaceCondition)condition).setReplaceInSelectText(blReplaceInSelectText);
		((ReplaceCondition)condition).setReplaceString(strReplace);
	}
	
	public int hashCode(){
		int code=17;
		code+=37*code+Objects.hashCode(strSearchFor);
		// With a and b the hashes of the search and replace text, this gives 38*(646+a)+b.
		code+=37*code+Objects.hashCode(strReplace);
		return code;
	}
}
