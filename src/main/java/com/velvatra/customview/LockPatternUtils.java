/*
 * Converts LockPatternView cell lists to and from strings for a 3x3 grid, where each cell is
 * numbered row*3+column. It also stores the encoded pattern in the default SharedPreferences under
 * one key. Encoding uses Arrays.toString of the indices, for example "[0, 4, 8]", and decoding
 * keeps only the digits and maps each one back to a cell. The preferences and context are static
 * fields set by the constructor, so the instance methods need an instance to be built first, while
 * the static converters do not touch storage.
 */
package com.velvatra.customview;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LockPatternUtils {

	private static final String KEY_LOCK_PWD = "lock_pwd";

	/**
	 * Static, so every new instance replaces the shared preferences for all instances.
	 */
	private static SharedPreferences preference;
	private static Context mContext;

	public LockPatternUtils(Context context) {
		super();
		mContext = context.getApplicationContext();
		preference = PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	/**
	 * 将string-->pattern
	 * 
	 * @param string
	 * @return
	 */
	public static List<LockPatternView.Cell> stringToPattern(String string) {
		List<LockPatternView.Cell> result = new ArrayList<LockPatternView.Cell>();

		// Example: "[2, 4, 5]" becomes "245", then cells (0,2), (1,1), (1,2). Each digit is one
		// cell, so only indices 0 to 8 round-trip.
		final byte[] bytes = PatternToString(string).getBytes();
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] - '0';
			result.add(LockPatternView.Cell.of(b / 3, b % 3));
		}
		return result;
	}
	/**
	 * 提取字符串中的数字
	 * @param string
	 * @return
	 */
	public static String PatternToString(String string) {
		String result="";
		
		char[] cells = string.toCharArray();
		for(int i=0;i<cells.length;i++)
		{
			if (Character.isDigit(cells[i])) 
			{
				result+=String.valueOf(cells[i]);
			}
		}
		return result;
	}
	/**
	 * //"2456" -> [2, 4, 5, 6]
	 * @param string
	 * @return
	 */
	public static String ToPatternString(String string) {
		// Builds the same bracketed form that patternToString produces, for example "2456" becomes
		// "[2, 4, 5, 6]". Input that already has both brackets is returned as is. A non-empty
		// string is required, since cells[0] is read unconditionally.
		String result="";		
		if(string==null) 
			return "";
		if(string.contains("[")&&string.contains("]"))
			return string;
		
		char[] cells = string.toCharArray();
		result+=("[");
		result+=(cells[0]);
		if(cells.length>1)
		{
			for(int i=1;i<cells.length;i++)
				result+=(", "+cells[i]);
		}		
		result+=("]");

		return result;
	}
	/**
	 * 将pattern-->string
	 * 
	 * @param pattern
	 * @return
	 */
	public static String patternToString(List<LockPatternView.Cell> pattern) {
		if (pattern == null) {
			return "";
		}
		final int patternSize = pattern.size();

		byte[] res = new byte[patternSize];
		for (int i = 0; i < patternSize; i++) {
			LockPatternView.Cell cell = pattern.get(i);
			// Example: row 2, column 1 becomes index 7.
			res[i] = (byte) (cell.getRow() * 3 + cell.getColumn());
		}
		return Arrays.toString(res);
	}
	
	/**
	 * 保存手势
	 * @param pattern
	 */
	public void saveLockPattern(List<LockPatternView.Cell> pattern) {
		SharedPreferences.Editor editor = preference.edit();
		
			// A null pattern stores "", which checkPattern treats as having no password.
			editor.putString(KEY_LOCK_PWD,  patternToString(pattern));
	
		// commit writes synchronously before returning.
		editor.commit();
	}
	
	/**
	 * 获取密码
	 * @return
	 */
	public String getLockPaternString()
	{
		return preference.getString(KEY_LOCK_PWD, "");
	}
	
	
	/**
	 * 检查手势是否相同
	 * @param pattern
	 * @return 1:相同 0:不相同 -1:无手势密码
	 */
	public int checkPattern(List<LockPatternView.Cell> pattern)
	{
	    String    PwdString = getLockPaternString();
	    // Returns 1 or 0 from an exact match against the stored encoding, and -1 when nothing is
	    // stored.
	    if(!PwdString.equals(""))
	    return PwdString.equals(patternToString(pattern))?1:0;
	    else
	    return -1;
	}

	/**
	 * 清楚手势密码
	 */
	public void clearLock() {
		saveLockPattern(null);
	}

}
