/*
 * Formats byte counts for display by scaling to the largest 1024-based unit not exceeding the
 * value, then formatting the number through TextFormat or TextFormatAlwaysWithPoint.
 */
package com.evteria.miui.networkassistant.utils;

public class WLTextUtils {
	public static String formatBytes(long bytes) {
		double num;
		String unit;
		// E.g. 1536 bytes gives 1.5 and KB, so "1.5KB"; 50 bytes gives "50.0B".
		if (bytes >= 1073741824L) {
			num = 1.0 * bytes / 1073741824L;
			unit = "GB";
		}
		else if (bytes >= 1048576L) {
			num = 1.0 * bytes / 1048576L;
			unit = "MB";
		}
		else if (bytes >= 1024L) {
			num = 1.0 * bytes / 1024L;
			unit = "KB";
		}
		else {
			num = 1.0 * bytes;
			unit = "B";
		}
		return TextFormat(num, unit, 1);
	}
	
	public static String formatBytesNoUnit(long bytes) {
		double num;
		if (bytes >= 1073741824L) {
			num = 1.0 * bytes / 1073741824L;
		}
		else if (bytes > 1048576L) {
			num = 1.0 * bytes / 1048576L;
		}
		else if (bytes > 1024L) {
			num = 1.0 * bytes / 1024L;
		}
		else {
			num = 1.0 * bytes;
		}
		// No unit is appended, so the caller must already know which scale was chosen.
		return TextFormat(num, null, 1);
	}
	
	public static String TextFormat(double num,String unit,int NumPoint) {
		String str="";
		String Style="%d";
		// Values of 100 or more are truncated, not rounded, to an integer: 199.9 gives "199".
		if(num>=100) {			
			str = String.format(Style, (int)num);
		}
		else {
			StringBuilder style = new StringBuilder(16);
			// The leading 0 is read as part of the precision, so NumPoint 1 builds %.01f, one
			// decimal place; String.format uses the default locale's decimal separator.
			style.append("%.0").append(NumPoint).append('f');
			str = String.format(style.toString(), num);
		}
		if(unit!=null) {			
			str+=unit;
		}
		return str;
	}
	
	public static String TextFormatAlwaysWithPoint(double num,String unit,int NumPoint) {
		String str="";
		StringBuilder style = new StringBuilder(16);
		style.append("%.0").append(NumPoint).append('f');
		str = String.format(style.toString(), num);		
		if(unit!=null) {			
			str+=unit;
		}
		return str;
	}
	
	public static String[] formatBytesArray(long bytes, int NumPoint) {
		double num;
		// Index 0 holds the number, always with NumPoint decimals, and index 1 the unit, e.g. 1536
		// bytes with NumPoint 2 gives 1.50 and KB.
		String[] result=new String[2];
		if (bytes >= 1073741824L) {
			num = 1.0 * bytes / 1073741824L;
			result[1] = "GB";
		}
		else if (bytes >= 1048576L) {
			num = 1.0 * bytes / 1048576L;
			result[1] = "MB";
		}
		else if (bytes >= 1024L) {
			num = 1.0 * bytes / 1024L;
			result[1] = "KB";
		}
		else {
			num = 1.0 * bytes;
			result[1] = "B";
		}
		result[0] = TextFormatAlwaysWithPoint(num, null, NumPoint);
		return result;
	}
	

    private WLTextUtils() {
        super();
    }
}
