/*
 * Static helpers that read and write single values in the private SharedPreferences file
 * tomato_config. Writers return false without writing when the key, or a value that can be null,
 * is null. Otherwise they commit synchronously and return true without checking the commit result.
 * Readers fall back to a default when the key is missing.
 */
package com.pribetro.tomatobrowser.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * preference帮助类
 *
 */
public class PreferenceHelper {
	
	public static boolean putString(Context context,String strKey,String strVal){
		boolean flag = false;
		if(strKey == null || strVal == null){
			return flag;
		}
		SharedPreferences settings = context.getSharedPreferences("tomato_config", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsPrivateEditor = settings.edit();
		prefsPrivateEditor.putString(strKey, strVal);
		prefsPrivateEditor.commit();
		flag = true;
		return flag;
	}
	
	public static boolean putBoolean(Context context, String strKey, Boolean flag){
		boolean saveFlag = false;
		if (strKey == null || flag == null){
			return saveFlag;
		}
		SharedPreferences settings = context.getSharedPreferences("tomato_config", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsPrivateEditor = settings.edit();
		prefsPrivateEditor.putBoolean(strKey, flag);
		prefsPrivateEditor.commit();
		saveFlag = true;
		return saveFlag;
	}
	
	public static boolean putInt(Context context,String strKey,int iVal){
		boolean flag = false;
		if(strKey == null){
			return flag;
		}
		SharedPreferences settings = context.getSharedPreferences("tomato_config", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsPrivateEditor = settings.edit();
		prefsPrivateEditor.putInt(strKey, iVal);
		prefsPrivateEditor.commit();
		flag = true;
		return flag;
	}
	
	/**
	 * Stores a Boolean as a boolean and anything else as a String.
	 */
	public static boolean put(Context context, String strKey, Object value){
		// A value that is neither Boolean nor String makes the cast throw ClassCastException; a
		// null value passes the cast and putString then returns false.
		if(value instanceof Boolean){
			return putBoolean(context, strKey, (Boolean) value);
		}
		return putString(context, strKey, (String) value);
	}
	
	public static String getString(Context context,String strKey){
		String s = null;
		if(strKey == null){
			return null;
		}
		try {
			SharedPreferences settings = context.getSharedPreferences("tomato_config", Context.MODE_PRIVATE);
			// A missing key yields an empty string, while a null key or a failed read yields null.
			s = settings.getString(strKey, "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}
	
	public static Boolean getBoolean(Context context,String strKey){
		// A null key, a missing key and a failed read all give false, the same result as a stored
		// false.
		Boolean b = null;
		if(strKey == null){
			return false;
		}
		try {
			SharedPreferences settings = context.getSharedPreferences("tomato_config", Context.MODE_PRIVATE);
			b = settings.getBoolean(strKey, false);
		} catch (Exception e) {
			e.printStackTrace();
			b = false;
		}
		return b;
	}
	
	public static int getInt(Context context,String strKey){
		int iInt = 0;
		// A null key returns 0 but a missing key or a failed read returns -1, so callers see
		// different defaults for these cases.
		if(strKey == null){
			return iInt;
		}
		try {
			SharedPreferences settings = context.getSharedPreferences("tomato_config", Context.MODE_PRIVATE);
			iInt = settings.getInt(strKey, -1);
		} catch (Exception e) {
			e.printStackTrace();
			iInt = -1;
		}
		return iInt;
	}
}
