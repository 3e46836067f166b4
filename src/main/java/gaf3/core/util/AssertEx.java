/*
 * Adds string guards on top of Spring's Assert.isTrue, which throws IllegalArgumentException with
 * the given message when a check fails.
 */
package gaf3.core.util;

import org.springframework.util.Assert;

public final class AssertEx {

	public static final void isNullOrNotBlank(String value, String message) {
		Assert.isTrue(value == null || !value.trim().isEmpty(), message);
	}

	public static final void notBlank(String value, String message) {		
		Assert.isTrue(value != null && !value.trim().isEmpty(), message);		
	}
}
