/*
 * Reads the property named by parameter from the target bean and returns it, ignoring the incoming
 * value.
 */
package gaf3.core.jpa.converter

import gaf3.core.util.DataBeanHelper
import org.springframework.util.Assert

/**
 * 请求参数值转换器
 *
 */
class AttributeConverter : IValueConverter {

    override fun convert(value: Any?, parameter: String?, target: Any?): Any? {
        // Spring's Assert throws IllegalArgumentException on null, so the !! operators below
        // cannot fail.
        Assert.notNull(parameter, "parameter不能为空")
        Assert.notNull(target, "target不能为空")

        return DataBeanHelper.getBeanValue(target!!, parameter!!)
    }
}
