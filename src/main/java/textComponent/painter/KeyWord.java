/*
 * Describes one styled piece of a line: start offset, length and style. Its ordering treats
 * overlapping pieces as equal, so a sorted list of non-overlapping pieces can be binary-searched
 * by position.
 */
package textComponent.painter;

/**
 * 关键字,在paint一行文字的时候根据需要会将一行文字进行分割
 * 用KeyWord来表达分割的结果,每个KeyWord对象都对应文字的一部分和一个绘制属性
 * 
 */
public class KeyWord implements Comparable {

	/**
	 * 关键字在一行中的开始位置
	 */
	private int stt;

	/**
	 * 关键字在一行中的长度
	 */
	private int len;

	private CharacterStyle style;
	
	/**
	 * 构造函数
	 * @param stt 关键字开始位置
	 * @param len 关键字长度
	 * @param style 关键字字符属性
	 */
	public KeyWord(int stt, int len, CharacterStyle style) {
		this.stt = stt;
		this.len = len;
		this.style = style;
	}

	/**
	 * 取得关键字的长度
	 */
	public int getLen() {
		return len;
	}

	/**
	 * 取得关键字在一行中的开始位置
	 */
	public int getStt() {
		return stt;
	}

	/**
	 * 取得关键字的字符属性对象
	 */
	public CharacterStyle getStyle() {
		return style;
	}

	/**
	 * 实现Comparable接口,参数必须为KeyWord类的实例,否则抛出运行期异常
	 * 该方法只判断是否有重叠部分,有重叠部分返回0
	 * 否则整体位于被比较KeyWord之前返回负值,位于之后返回正值
	 * 该方法经常用于二分查找
	 * 此类的自然排序与equals不一致
	 */
	public int compareTo(Object o) {
		if(o instanceof KeyWord){
			KeyWord arg=(KeyWord)o;
			// Ranges are half-open, [stt, stt+len): for stt=0,len=2 against stt=2,len=1, 0+2<=2
			// gives -1, so touching pieces never count as overlapping.
			if(stt+len<=arg.stt)
				return -1;
			else if(stt>=arg.stt+arg.len)
				return 1;
			else 
				return 0;
		}
		else
			throw new IllegalArgumentException("argument is not KeyWord");
	}

}
