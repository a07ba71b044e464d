/*
 * Keeps KeyWords sorted by position in a list. Each add binary-searches with KeyWord's
 * overlap-as-equal ordering, which both rejects overlaps and finds where the new piece goes.
 */
package textComponent.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import textComponent.log.DebugTracer;
import textComponent.painter.KeyWord;

/**
 * KeyWordSet 保存了一个不相重叠的KeyWord对象的有序集合。
 * 该类是不同步的。
 *
 * 
 */
public class KeyWordSet {

	List keyLst=new ArrayList();
	
	/**
	 * 将KeyWord对象添加到KeyWordSet 中。如果keyword 对象和在KeyWordSet 中
	 * 已经存在的某个KeyWord 对象相重叠，抛出IllegalArguementException 。
	 * @param keyword  KeyWord 对象
	 */
	public void add(KeyWord keyword){
		if(keyword==null){
			RuntimeException e=new IllegalArgumentException("keyword is null");
			DebugTracer.trace(e);
			throw e;
		}
		int index=Collections.binarySearch(keyLst,keyword);
		/**
		 * KeyWord 的compareTo方法在重叠时返回0,
		 * 因此找到(index>=0)即表示与已有的KeyWord重叠
		 */
		if(index>=0){			
			RuntimeException e= new IllegalArgumentException("overlap with other keyword!");
			DebugTracer.trace(e);
			throw e;
		}
		// A miss yields -(insertion point)-1, so abs minus one restores the point: adding (2,1) to
		// [(0,2)] returns -2 and inserts at 1.
		index=Math.abs(index)-1;
		keyLst.add(index,keyword);
	}
	
	/**
	 * 取得KeyWordSet 所有KeyWord 对象的一个数组，按照KeyWord对象的开始位置排序。
	 * @return KeyWord 对象的一个数组,集合为空时返回null
	 */
	public KeyWord[] toArray(){
		// Callers must handle null, not an empty array, when nothing was added.
		if(keyLst.size()>0){
			KeyWord[] keys=new KeyWord[keyLst.size()];
			keyLst.toArray(keys);
			return keys;
		}
		else{
			return null;
		}
	}
	
	public void clear(){
		keyLst.clear();
	}
	

	/**
	 * k1 and k2 touch at offset 2 and are both accepted because ranges are half-open.
	 */
	public static void main(String[] args){
		KeyWord k1=new KeyWord(0,2,null);
		KeyWord k2=new KeyWord(2,1,null);
		KeyWord k3=new KeyWord(3,2,null);
		KeyWord k4=new KeyWord(5,2,null);
		KeyWordSet set=new KeyWordSet();
		set.add(k1);
		set.add(k2);
		set.add(k3);
		set.add(k4);
		KeyWord[] keys=set.toArray();
		for(int i=0;i<keys.length;i++){
			System.out.println("stt "+keys[i].getStt()+" len "+keys[i].getLen());
		}
	}
}
