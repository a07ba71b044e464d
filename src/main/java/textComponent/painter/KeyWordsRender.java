package textComponent.painter;

import javax.swing.text.Segment;

import textComponent.util.KeyWordSet;

/**
 * 关键字渲染接口: 将一行文字分割成带字符属性的关键字。
 */
public interface KeyWordsRender {
	/**
	 * @param content the text of the line
	 * @param line the physical line
	 * @return the keywords of the line, their offsets relative to the line start, or null
	 */
	public KeyWordSet parseKeyWords(Segment content, int line);
}
