/*
 * Turns a LocalDateTime into a range spanning its calendar day; any other input, including null,
 * gives null.
 */
package gaf3.core.jpa.converter

import java.time.LocalDateTime
import java.time.OffsetTime
import org.springframework.data.domain.Range

/**
 * 将日期时间转为当天的日期时间区间
 *
 */
@Deprecated("尚未成功实现")
class DateTimeRangeConverter: IValueConverter {

    override fun convert(value: Any?, parameter: String?, target: Any?): Range<LocalDateTime>? {
        val date = value as? LocalDateTime
        val range = date?.let {
            val start = it.toLocalDate().atStartOfDay()
            // OffsetTime.MAX is 23:59:59.999999999 with an offset, and toLocalDateTime drops the
            // offset, so the end is that clock time.
            val end = it.toLocalDate().atTime(OffsetTime.MAX).toLocalDateTime()

            // An open range excludes both bounds.
            Range.open(start, end)
        }

        return range
    }
}
