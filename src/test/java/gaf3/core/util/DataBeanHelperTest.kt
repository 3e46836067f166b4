/*
 * Checks DataBeanHelper's reflective copying between beans and maps, using the small nested
 * Address and Person classes as data.
 */
package gaf3.core.util

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class DataBeanHelperTest {
    class Address(var city: String? = null)
    class Person(var name: String? = null, var age: Int? = null, var address: Address? = null)

    @Test
    fun beanToMap() {
        val map = HashMap<String, Any>()
        DataBeanHelper.Bean2Map(Person("Ann", 30), map)
        /**
         * Null properties are left out, so address does not appear in the map.
         */
        assertEquals(mapOf("name" to "Ann", "age" to 30), map)
    }

    @Test
    fun mapToBeanParsesNumbersAndFillsNestedBeans() {
        val person = Person()
        // The string "42" is parsed into the Int property, and the dotted key creates the missing
        // Address before setting its city.
        DataBeanHelper.Map2Bean(mapOf("name" to "Bob", "age" to "42", "address.city" to "Paris"), person)
        assertEquals("Bob", person.name)
        assertEquals(42, person.age)
        assertEquals("Paris", person.address?.city)
    }

    @Test
    fun beanToBeanAndObjSkipNullsAndIgnoredNames() {
        val target = Person("Keep", 1)
        // Bean2Obj skips null source values and the ignored name "age", so only address is copied.
        DataBeanHelper.Bean2Obj(Person(null, 5, Address("Rome")), target, "age")
        assertEquals("Keep", target.name)
        assertEquals(1, target.age)
        assertEquals("Rome", target.address?.city)

        // Bean2Bean also keeps the target's name when the source name is null, but it copies age
        // because there is no ignore list.
        DataBeanHelper.Bean2Bean(Person(null, 7), target)
        assertEquals("Keep", target.name)
        assertEquals(7, target.age)
    }

    @Test
    fun callMethodAndTryParse() {
        val person = Person()
        // callMethod calls a setter by name through reflection, and an unknown name throws
        // NoSuchMethodException.
        DataBeanHelper.callMethod(person, "Eve", "setName")
        assertEquals("Eve", person.name)
        assertThrows(NoSuchMethodException::class.java) { DataBeanHelper.callMethod(person, 1, "setNothing") }
        assertEquals(12L, DataBeanHelper.tryParse("12", java.lang.Long::class.java))
        // tryParse returns null for empty or unparsable text instead of throwing.
        assertNull(DataBeanHelper.tryParse("", Integer::class.java))
        assertNull(DataBeanHelper.tryParse("x", Integer::class.java))
    }
}
