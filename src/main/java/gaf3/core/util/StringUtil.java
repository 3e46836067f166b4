/*
 * Static string check that treats null and empty the same.
 */
package gaf3.core.util;

public final class StringUtil {

	public static boolean isNullOrEmpty(String value) {
		// The null test short-circuits, so isEmpty never runs on null; whitespace-only strings
		// count as non-empty.
		return value == null || value.isEmpty();
	}
}
