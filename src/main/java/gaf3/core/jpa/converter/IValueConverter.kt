/*
 * Contract for converting a raw request value into another value.
 */
package gaf3.core.jpa.converter

/**
 * 请求参数值转换规则接口
 * 如将逗号分割的字符串转为字符串集合
 *
 */
interface IValueConverter {
    fun convert(value: Any?, parameter: String?, target: Any?): Any?
}
