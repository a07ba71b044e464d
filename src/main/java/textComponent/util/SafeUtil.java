/*
 * Wraps editor operations so that an OutOfMemoryError is logged and reported to the user in a
 * modal dialog instead of propagating. Each wrapper returns 0 on success and -1 after such an
 * error; other exceptions and errors pass through unchanged. The dialog is built from a class
 * named by the editor when it can be, otherwise from DefaultErrorDialog attached to the editor's
 * enclosing window. Its texts come from a resource bundle loaded once when the class initializes.
 */
package textComponent.util;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.JDialog;

import textComponent.component.Editor;
import textComponent.component.dialog.DefaultErrorDialog;
import textComponent.component.dialog.MessageDialog;
import textComponent.log.DebugTracer;
import textComponent.painter.CharacterStyle;

/**
 * SafeUtil 类提供一系列用的安全的Editor操作。
 * 这些操作是标准Editor操作方法的封装，涵盖了一些常用操作。
 * 该封装的目的为了在出现OutOfMemory java.lang.Error后提供一个比较理想的通知终端用户
 * 的处理。
 * 
 */
public class SafeUtil {
	
	static public ResourceBundle res=null;
	static {
		res=ResourceBundle.getBundle("textComponent.component.dialog.Res");
	}
	
	static public int copy(Editor editor){
		int ret=-1;
		try{
			editor.copy();
			ret=0;
		}
		catch(OutOfMemoryError e){
			DebugTracer.trace(e);
			// Replaces the system clipboard contents with a selection owned by the editor, so the
			// clipboard no longer holds its earlier contents after the failed copy.
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(null),editor);
			showErrorDialog(editor);
		}
		return ret;
	}

	static public int cut(Editor editor){
		int ret=-1;
		try{
			editor.cut();
			ret=0;
		}
		catch(OutOfMemoryError e){
			DebugTracer.trace(e);
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(null),editor);
			showErrorDialog(editor);
		}
		return ret;
	}

	static public int paste(Editor editor){
		int ret=-1;
		try{
			editor.paste();
			ret=0;
		}
		catch(OutOfMemoryError e){
			DebugTracer.trace(e);
			showErrorDialog(editor);
		}
		return ret;
	}

	static public int undo(Editor editor){
		int ret=-1;
		try{
			editor.undo();
			ret=0;
		}
		catch(OutOfMemoryError e){
			DebugTracer.trace(e);
			showErrorDialog(editor);
		}
		return ret;
	}

	static public int redo(Editor editor){
		int ret=-1;
		try{
			editor.redo();
			ret=0;
		}
		catch(OutOfMemoryError e){
			DebugTracer.trace(e);
			showErrorDialog(editor);
		}
		return ret;
	}
	
	static public int delete(Editor editor){
		int ret=-1;
		try{
			editor.delete();
			ret=0;
		}
		catch(OutOfMemoryError e){
			DebugTracer.trace(e);
			showErrorDialog(editor);
		}
		return ret;
	}
	
	static public int backSpace(Editor editor){
		int ret=-1;
		try{
			editor.backSpace();
			ret=0;
		}
		catch(OutOfMemoryError e){
			DebugTracer.trace(e);
			showErrorDialog(editor);
		}
		return ret;
	}
	
	static public int insertString(Editor editor,String data,CharacterStyle style){
		int ret=-1;
		try{
			editor.insertString(data,style);
			ret=0;
		}
		catch(OutOfMemoryError e){
			DebugTracer.trace(e);
			showErrorDialog(editor);
		}		
		return ret;
	}
	
	static private MessageDialog createDefaultDialog(Editor editor){
		MessageDialog dlg=null;
		Component parent=getParent(editor);
		boolean modal=true;
		if(parent instanceof Dialog){
			dlg=new DefaultErrorDialog((Dialog)parent,modal);
		}
		else if(parent instanceof Frame){
			dlg=new DefaultErrorDialog((Frame)parent,modal);
		}
		else{
			// Without a Frame or Dialog ancestor the dialog has no owner; the cast relies on
			// DefaultErrorDialog being a JDialog.
			dlg=new DefaultErrorDialog();
			((JDialog)dlg).setModal(modal);
		}
		return dlg;
	}

	/**
	 * An IOException from loading reaches the caller; only an OutOfMemoryError is turned into -1
	 * and a dialog.
	 */
	static public int loadFile(Editor editor,Runnable runnable,String fileName) throws IOException{
		int ret = -1;
		try {
			editor.loadFile(fileName,runnable);
			ret = 0;
		} catch (OutOfMemoryError e) {
			DebugTracer.trace(e);
			showErrorDialog(editor);
		}
		return ret;
	}

	static private void showErrorDialog(Editor editor){
		MessageDialog dlg=null;
		try{
			dlg=createDialog(editor);			
		}
		catch(Exception e){
			DebugTracer.trace(e);
		}
		if(dlg==null){
			dlg=createDefaultDialog(editor);
		}
		dlg.init();
		dlg.setTitle(res.getString("title"));
		dlg.setCaption(res.getString("caption"));
		dlg.setDetailMessage(res.getString("detailMsg"));
		dlg.showDialog();		
	}
	
	/**
	 * Applies the same three bundle texts to a dialog the caller built; a null dialog is ignored.
	 */
	static public void setDlgMessage(MessageDialog dlg){
		if(dlg!=null){
			dlg.setTitle(res.getString("title"));
			dlg.setCaption(res.getString("caption"));
			dlg.setDetailMessage(res.getString("detailMsg"));
		}
	}
	
	static private Component getParent(Component comp){
		Component parent=comp.getParent();
		// Returns the nearest enclosing Window, or null when the editor is not inside one.
		while(parent!=null&&!(parent instanceof Window)){
			parent=parent.getParent();
		}
		return parent;
	}
	
	static private MessageDialog createDialog(Editor editor) throws InstantiationException,IllegalAccessException,ClassNotFoundException {
		String name=editor.getErrorDialogClassName();
		if(name!=null&&name.length()>0){
			// Needs an accessible no-argument constructor; a class that is not a MessageDialog
			// yields null, which leads to the default dialog.
			Class clz=Class.forName(name);
			Object obj=clz.newInstance();
			if(obj instanceof MessageDialog){
				return (MessageDialog)obj;
			}
		}
		return null;
	}
}
