/*
 * Read-only contract pairing a name with a possibly null value and a negation flag.
 */
package gaf3.core.web.condition;

import org.springframework.lang.Nullable;

/**
 * 将值与变量名做关联并可选择性地将它们表示为不相等
 *
 * @param <T> 值的类型
 */
public interface NameValueExpression<T> {
	String getName();

	@Nullable
	T getValue();

	boolean isNegated();
}
