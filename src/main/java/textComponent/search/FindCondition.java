/*
 * Holds the options of one search: text, direction, case, whole-word, regex, loop flag and loop
 * port. Defaults are a downward search with all other flags off and a loop port of -1, and the
 * two-argument constructor keeps these defaults. copyTo pushes every field through the target's
 * setters, equals compares all seven, and hashCode uses only the search text.
 */
package textComponent.search;

import java.util.Objects;

public class FindCondition {

	protected String strSearchFor;
	
	protected boolean blCaseSensitive = false;

	protected boolean blWholeMatch = false;

	protected boolean blDownDirection = true;

	private boolean blRegex = false;
	
	private boolean blLoopSearch = false;
	
	private int iLoopPort = -1;
	
	public FindCondition(String strSearchFor, boolean blDownDirection,
			boolean blCaseSensitive, boolean blWholeMatch) {
		this.strSearchFor = strSearchFor;
		this.blCaseSensitive = blCaseSensitive;
		this.blWholeMatch = blWholeMatch;
		this.blDownDirection = blDownDirection;
	}
	
	public FindCondition(String strSearchFor, boolean blDownDirection,
			boolean blCaseSensitive, boolean blWholeMatch, boolean blRegex,
			boolean blLoopSearch,int iLoopPort) {
		this(strSearchFor, blDownDirection, blCaseSensitive, blWholeMatch);
		this.blRegex = blRegex;
		this.blLoopSearch = blLoopSearch;
		this.iLoopPort=iLoopPort;
	}

	/**
	 * 只指定查找字符串和查找方向的构造函数
	 */
	public FindCondition(String strSearchFor,boolean blDownDirection){
		this.strSearchFor=strSearchFor;
		this.blDownDirection=blDownDirection;
	}
	
	public FindCondition() {
	}

	public String getSearchFor() {
		return strSearchFor;
	}

	public void setSearchFor(String strSearchFor) {
		this.strSearchFor = strSearchFor;
	}

	public boolean isCaseSensitive() {
		return blCaseSensitive;
	}

	public void setCaseSensitive(boolean blCaseSensitive) {
		this.blCaseSensitive = blCaseSensitive;
	}

	public boolean isWholeMatch() {
		return blWholeMatch;
	}

	public void setWholeMatch(boolean blWholeMatch) {
		this.blWholeMatch = blWholeMatch;
	}

	public boolean isDown() {
		return blDownDirection;
	}

	public void setDown(boolean isDown) {
		this.blDownDirection = isDown;
	}

	public boolean isRegex() {
		return blRegex;
	}

	public void setRegex(boolean blRegex) {
		this.blRegex = blRegex;
	}

	public void setLoopSearch(boolean blLoopSearch){
		this.blLoopSearch=blLoopSearch;
	}
	
	public boolean isLoopSearch() {
		return blLoopSearch;
	}

	public void setLoopPort(int iLoopPort) {
		this.iLoopPort=iLoopPort;
	}
	
	public int getLoopPort() {
		return iLoopPort;
	}

	public boolean equals(Object object) {
		if(!(object instanceof FindCondition))
			return false;
		// Requires the exact same class, so a ReplaceCondition never equals a plain FindCondition
		// even when the shared fields match.
		if(getClass()!=object.getClass())
			return false;
		FindCondition condition =(FindCondition)object;
		if(!Objects.equals(strSearchFor, condition.strSearchFor)){
			return false;
		}
		if(blCaseSensitive!=condition.blCaseSensitive){
			return false;
		}
		if(blWholeMatch!=condition.blWholeMatch){
			return false;
		}
		if(blDownDirection!=condition.blDownDirection){
			return false;
		}
		if(blRegex!=condition.blRegex){
			return false;
		}
		if(blLoopSearch!=condition.blLoopSearch)
			return false;
		if(iLoopPort!=condition.iLoopPort)
			return false;
		return true;
	}
	
	/**
	 * Because copying goes through the target's setters, the target's own getters decide what is
	 * reported afterwards; a ReplaceCondition target still answers false to isRegex.
	 */
	public void copyTo(FindCondition condition){
		condition.setCaseSensitive(blCaseSensitive);
		condition.setDown(blDownDirection);
		condition.setSearchFor(strSearchFor);
		condition.setWholeMatch(blWholeMatch);
		condition.setRegex(blRegex);
		condition.setLoopSearch(blLoopSearch);
		condition.setLoopPort(iLoopPort);
	}
	
	public int hashCode(){
		int code=17;
		// With h the search text's hash, code becomes 17+37*17+h = 646+h, and the next line adds
		// 38 times that, giving 39*(646+h); equal conditions share search text, so they share
		// hashes.
		code+=37*code+Objects.hashCode(strSearchFor);
		code+=37*code+code;
		return code;
	}
}
