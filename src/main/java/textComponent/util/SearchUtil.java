/*
 * Sorts characters into word, Chinese, blank and other classes, and finds around a given offset
 * the widest run of characters in the same class. Characters of the other class never join a run
 * and always come back as a single position.
 */
package textComponent.util;

import javax.swing.text.Segment;

import textComponent.log.DebugTracer;

public class SearchUtil {

    /**每个字符所属字符分类。
     *   英文字母、数字以及下划线(含全角)为WORDTYPE(1)
     *   汉字为CHINESETYPE（2）
     *   空格、全角空格与Tab 为BLANKTYPE（3）
     *   其余为OTHERTYPE(5)
     */
    public final static short WORDTYPE=1;

    public final static short CHINESETYPE=2;

    public final static short BLANKTYPE=3;

    public final static short OTHERTYPE=5;

	/**
	 * 判断该字符是否是单词的一部分
	 * @param input
	 * @return
	 */
	public static boolean isWordChar(char input){
		if((input>='a' && input<='z')||(input>='A' && input<='Z')
				|| (input>='0' && input<='9')
				|| input=='_' || (input>='ａ' && input <='ｚ')
				|| (input>='Ａ' && input<='Ｚ')
				|| (input>='０' && input<='９')
				|| input=='＿') {
			return true;
		}
		else{
			return false;
		}
	}

	/**
	 * 判断字符是否为汉字(基本汉字 4E00-9FA5)
	 */
	public static boolean isChineseChar(char input){
		if('一'<=input&&input<='龥'){
			return true;
		}
		else{
				return false;
			}
		/**
		 * unicode 范围
		 * 基本汉字						4E00-9FA5
		 * 基本汉字补充				    9FA6-9FEF
		 * 扩展A						3400-4DB5
		 * 扩展B						20000-2A6D6
		 * 康熙部首					    2F00-2FD5
		 * 部首扩展					    2E80-2EF3
		 *兼容汉字					    F900-FAD9
		 * 兼容扩展					    2F800-2FA1D
		 */
	}

	/**
	 * 判断字符是否为TAB或空格　以及全角空格
	 */
	public static boolean isBlankChar(char input){
		/**
		 * 全角空格unicode为3000（Ideographic space）,而U+3164为韩文中的全角填充符,
		 *   暂时不考虑韩文中的特殊字符
		 */
		 switch(input){
			case 0x20:        //space
			case 0x3000:      //全角空格
			case 0x9:        //tab 键
			        return true;
			default:
				return false;
		}
	}

	/**
	 * The checked ranges do not overlap, so each character gets exactly one class; 0 is never
	 * returned.
	 */
	private static short getCharType(char input){
		short type=0;
		if(isWordChar(input)){
			type=WORDTYPE;
		}
		else if(isChineseChar(input)){
			type=CHINESETYPE;
		}
		else if(isBlankChar(input)){
			type=BLANKTYPE;
		}
		else
			type=OTHERTYPE;

		return type;
	}

	/**
	 * 取得offset字符所属类别所有的字符偏移范围 如（stt,end）。
	 * @param seg 要处理字符
	 * @param offset 要处理偏移
	 * @return 长度为2的数组 {stt,end}
	 */
	public static int[] getSameChar(Segment seg,int offset){
		// offset is relative to seg.offset and must lie in [0, seg.count).
		if(null==seg||seg.count==0||offset>=seg.count||offset<0){
			RuntimeException e= new IllegalArgumentException();
			DebugTracer.trace(e);
			throw e;
		}
		int[] ret=new int[2];
		short type=getCharType(seg.array[seg.offset+offset]);
		if(type==OTHERTYPE){
			ret[0]=offset;
			ret[1]=offset;
			return ret;
		}
		// Both ends of the result are inclusive. Example: in "ab cd" at offset 1, the left scan
		// passes 'a' and stops at -1, the right scan stops at the space at 2, and the corrections
		// give {0,1}; at offset 2 the space alone gives {2,2}.
		int stt=offset-1;
		int end=offset+1;
		while(stt>=0&&getCharType(seg.array[seg.offset+stt])==type){--stt;}
		++stt;
		while(end<seg.count&&getCharType(seg.array[seg.offset+end])==type){++end;}
		--end;
		ret[0]=stt;
		ret[1]=end;
		return ret;
	}

}
