/*
 * Converts a validity string such as "90m" or "2d" into seconds, and returns -1 when the text is
 * not digits followed by at most one d, h, m or s.
 */
package gaf3.core.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidityUtil {
	public static final String VALIDITY_REGEXP = "^(\\d+)([dhms])?$";
	
	public static long parseValidity(String validity) {
		Pattern p = Pattern.compile(VALIDITY_REGEXP); 
		Matcher m = p.matcher(validity);
		if(m.find()){
			long val = Long.parseLong(m.group(1));
			String unit = m.group(2);
			// With no unit or "s", the number is already in seconds; for example, "2h" gives
			// 2*60*60 = 7200.
			if("d".equalsIgnoreCase(unit)) {
				val = val * 24 * 60 * 60;
			}else if("h".equalsIgnoreCase(unit)) {
				val = val * 60 * 60;
			}else if("m".equalsIgnoreCase(unit)) {
				val = val * 60;
			}
			return val;
		}
		return -1L;
	}
}
