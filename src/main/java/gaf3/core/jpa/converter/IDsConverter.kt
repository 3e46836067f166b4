/*
 * Splits a comma-separated string into trimmed pieces; non-string input yields null.
 */
package gaf3.core.jpa.converter

/**
 * 将逗号分隔的ID字符串转换为ID集合
 *
 */
class IDsConverter : IValueConverter {

    override fun convert(value: Any?, parameter: String?, target: Any?): List<String>? {
        val ids = value as? String
        // "a, b," becomes [a, b, ""], keeping empty pieces.
        val strIds = ids?.split(",")?.map { it.trim() }
        return strIds
    }
}
