/*
 * Keeps a list of integer indexes in one of five shared instances, chosen by a numeric tag. The
 * instances live in a nested holder class, so all five are built together the first time
 * getInstance reaches one of them. Every caller that passes the same tag gets the same object and
 * sees the same list.
 */
package com.pelvivo.userlogin;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/*
 * 按颜色区分的脚印点索引单例
 */ 
public class IndexAll implements Serializable {

	List<Integer> index = new ArrayList<Integer>();
	private Context context;

	private IndexAll() {
	}

	/**
	 * Tags 0 to 4 choose blu, green, red, yellow and redlow in that order; any other tag, such as
	 * -1 or 5, returns null.
	 */
	public static IndexAll getInstance(int tag) {
		if (tag == 0) {
			return IndexALLThis.blu_INSTANCE;
		} else if (tag == 1) {
			return IndexALLThis.green_INSTANCE;
		} else if (tag == 2) {
			return IndexALLThis.red_INSTANCE;
		} else if (tag == 3)
			return IndexALLThis.yellow_INSTANCE;
		else if (tag == 4) {
			return IndexALLThis.redlow_INSTANCE;
		}
		return null;
	}

	/**
	 * The JVM initialises this class once, on first access, so each instance is created exactly
	 * once.
	 */
	private static class IndexALLThis {
		static final IndexAll blu_INSTANCE = new IndexAll();
		static final IndexAll green_INSTANCE = new IndexAll();
		static final IndexAll red_INSTANCE = new IndexAll();
		static final IndexAll yellow_INSTANCE = new IndexAll();
		static final IndexAll redlow_INSTANCE = new IndexAll();
	}

	public List<Integer> getIndex() {
		return index;
	}

	public void setIndex(List<Integer> index) {
		// Replaces the list reference on the shared instance, so every later getIndex call for
		// this tag returns the new list.
		this.index = index;
	}
}
