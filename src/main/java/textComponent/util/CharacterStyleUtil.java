/*
 * Resolves a style's effective font, colors and underline by walking its parent chain: a style's
 * own non-null value wins, otherwise the first ancestor that sets one does, and a null style gives
 * null or false. setRootParent grafts a style onto the top of such a chain.
 */
package textComponent.util;

import java.awt.Color;
import java.awt.Font;

import textComponent.painter.CharacterStyle;

/**
 * CharacterStyleUtil 类为CharacterStyle提供工具类
 * 
 */
public class CharacterStyleUtil {
	
	public static Font getFont(CharacterStyle style){
		Font ret=null;
		if(style!=null){
	        ret=style.getFont();
	        if(ret==null){
		        CharacterStyle root=style.getParent();
		        while(root!=null){
		            if(root.getFont()!=null){
			            return root.getFont();
		            }
		            root=root.getParent();
		        }
	        }
		}
		return ret;
	}

	public static Color getBackground(CharacterStyle style){
		Color ret=null;
		if(style!=null){
	        ret=style.getBackground();
	        if(ret==null){
		        CharacterStyle root=style.getParent();
		        while(root!=null){
		            if(root.getBackground()!=null){
			            return root.getBackground();
		            }
		            root=root.getParent();
		        }
	        }
		}
		return ret;
	}

	/**
	 * True if the style or any ancestor is underlined, so a child cannot switch off an inherited
	 * underline.
	 */
	public static boolean isUnderline(CharacterStyle style){
		while(style!=null){
		   if(style.isUnderline()){
			   break;
		   }
		   style=style.getParent();
		}
		if(style!=null){
		   return true;
		}
		else{
		   return false;
		}
	}

	public static Color getForeground(CharacterStyle style){
		Color ret=null;
		if(style!=null){
	        ret=style.getColor();
	        if(ret==null){
		        CharacterStyle root=style.getParent();
		        while(root!=null){
		            if(root.getColor()!=null){
			            return root.getColor();
		            }
		            root=root.getParent();
		        }
	        }
		}
		return ret;
	}

	/**
	 * 将rootParent设置为style父链最顶端的父亲,
	 * 如果rootParent已经在style的父链中则不做处理
	 * @param style 将设置父亲的style
	 * @param rootParent 将作为style父链的根
	 */
	public static void setRootParent(CharacterStyle style,CharacterStyle rootParent){
		if(style==null||rootParent==null||style==rootParent){
			return ;
		}
		CharacterStyle parent=style.getParent();
		// Climbs to the topmost ancestor, stopping without change if rootParent is already on the
		// way. Example: with A whose parent is B, setRootParent(A, C) makes C the parent of B.
		while(parent!=null){
			if(parent==rootParent){
				return ;
			}
			else{
				style=parent;
				parent=style.getParent();
			}
		}
		style.setParent(rootParent);
	}
}
