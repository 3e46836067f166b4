/*
 * Runs against a @DataJpaTest database that is seeded before each test with three Person rows,
 * aged 20, 40 and 60. It covers query by example, BSON predicates, auditing timestamps and
 * GafOrderNum. The query-by-example test runs once for each of the five Specification builders,
 * picked by the parameter index, so every assertion must hold for all five. Results are compared
 * as sorted, comma-joined name lists, so row order does not matter and no match reads as an empty
 * string.
 */
package gaf3.core.jpa

import com.fasterxml.jackson.databind.ObjectMapper
import gaf3.core.jpa.extension.QueryByExampleCountInlinedGetSpecClosure
import gaf3.core.jpa.extension.QueryByExampleFindAllInlinedGetSpecClosure
import gaf3.core.jpa.extension.QueryByExampleFindAllInlinedGetSpecClosure2
import gaf3.core.jpa.extension.QueryByExampleFindOrNullInlinedFindAllClosure
import gaf3.core.jpa.extension.QueryByExampleGetSpecClosure
import gaf3.core.jpa.query.BSONQuery
import javax.persistence.EntityManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.autoconfigure.orm.jpa.DataJpaTest
import org.springframework.data.domain.Range
import org.springframework.data.jpa.domain.Specification

@DataJpaTest
class JpaTest(
    @Autowired val persons: PersonRepository,
    @Autowired val items: ItemRepository,
    @Autowired val em: EntityManager
) {
    /**
     * Each entry builds a Specification from an example Person and an exact flag. The assertions
     * show that false switches on the CONTAINING and ENDING matchers annotated on Person, while
     * true requires plain equality.
     */
    private val specs = listOf<(Person, Boolean) -> Specification<Person>>(
        { e, exact -> QueryByExampleGetSpecClosure(e, exact) },
        { e, exact -> QueryByExampleFindAllInlinedGetSpecClosure(e, exact) },
        { e, exact -> QueryByExampleFindAllInlinedGetSpecClosure2(e, exact) },
        { e, exact -> QueryByExampleCountInlinedGetSpecClosure(e, exact) },
        { e, exact -> QueryByExampleFindOrNullInlinedFindAllClosure(e, exact) }
    )

    @BeforeEach
    fun rows() {
        persons.saveAll(listOf(
            Person("Alice", 20, "Beijing", "A100"),
            Person("Bob", 40, "Shanghai", "B123"),
            Person("Carol", 60, "Shenzhen", "C200")
        ))
    }

    private fun names(list: List<Person>) = list.mapNotNull { it.name }.sorted().joinToString()

    @ParameterizedTest
    @ValueSource(ints = [0, 1, 2, 3, 4])
    fun queryByExample(spec: Int) {
        fun find(example: Person, exact: Boolean = true) = names(persons.findAll(specs[spec](example, exact)))

        // age carries GreaterThan, so 30 selects the rows aged 40 and 60.
        assertEquals("Bob, Carol", find(Person(age = 30)))
        // The transient fields carry a matcher over to another column: youngerThan compares age
        // with LessThan, IDsConverter splits names into an IN list, and ages is the closed range
        // from 30 to 50.
        assertEquals("Alice", find(Person(youngerThan = 30)))
        assertEquals("Alice, Carol", find(Person(names = "Alice, Carol")))
        assertEquals("Bob", find(Person(ages = Range.closed(30, 50))))
        // minAge has no matcher of its own, yet 40 keeps the rows aged 40 and 60. fromMinAge names
        // it as its ValueConvert parameter and applies GreaterThanOrEqual to age.
        assertEquals("Bob, Carol", find(Person(minAge = 40)))
        // nameOrCity ORs equality on name and on city, so either a matching name or a matching
        // city selects a row.
        assertEquals("Bob", find(Person(nameOrCity = "Bob")))
        assertEquals("Carol", find(Person(nameOrCity = "Shenzhen")))
        // afterNameAndCity ANDs GreaterThan on name and on city, and only the age-60 row has both
        // a name and a city above "Bob".
        assertEquals("Carol", find(Person(afterNameAndCity = "Bob")))
        // WithIgnorePath drops note from the example, so any value matches all three rows.
        assertEquals("Alice, Bob, Carol", find(Person(note = "none")))
        // Ignore-case still applies to city when exact is true.
        assertEquals("Alice", find(Person(city = "BEIJING")))
        assertEquals("Alice", find(Person(name = "lic"), false))
        assertEquals("", find(Person(name = "lic")))
        // code uses ENDING, so "23" matches B123 only when exact is off.
        assertEquals("Bob", find(Person(code = "23"), false))
        // Every field that is set must match: "o" occurs in two names, but only one of those rows
        // also has code B123.
        assertEquals("Bob", find(Person(name = "o", code = "B123"), false))
    }

    @Test
    fun bsonPredicates() {
        // Builds a criteria query over Person whose where clause ANDs the predicates that
        // BSONQuery produces for the root. The '@' in the literals stands for '$', which would
        // otherwise start a Kotlin string template.
        fun find(json: String) = names(em.criteriaBuilder.createQuery(Person::class.java).let { q ->
            val root = q.from(Person::class.java)
            em.createQuery(q.where(em.criteriaBuilder.and(
                *BSONQuery.parse(json.replace('@', '$')).getPredicates(root, em.criteriaBuilder).toTypedArray()
            ))).resultList
        })
        assertEquals("Bob", find("""{"name":{"@eq":"Bob"}}"""))
        // gt on strings compares lexically, so "B123" and "C200" are above "B" but "A100" is not.
        assertEquals("Bob, Carol", find("""{"code":{"@gt":"B"}}"""))
        assertEquals("Bob, Carol", find("""{"city":{"@like":"Sh%"}}"""))
        assertEquals("Alice", find("""{"age":{"@lt":30}}"""))
        // An empty document yields no predicates, and an and() of nothing matches every row.
        assertEquals("Alice, Bob, Carol", find("{}"))
    }

    @Test
    fun sortedTimestamp() {
        val alice = persons.findAll().first { it.name == "Alice" }
        // The flush pushes the pending insert to the database before the timestamps are read.
        persons.flush()
        val created = alice.auditing!!.createdAt!!
        val updated = alice.auditing!!.updatedAt!!
        // A newly saved entity starts with order number 0.
        assertEquals(0, alice.orderNum)

        // The pause makes the next updatedAt strictly later than the first one, even on a coarse
        // clock.
        Thread.sleep(20)
        alice.city = "Tianjin"
        persons.saveAndFlush(alice)
        // The update keeps createdAt and moves updatedAt forward.
        assertEquals(created, alice.auditing!!.createdAt)
        assertTrue(alice.auditing!!.updatedAt!!.isAfter(updated))
    }

    @Test
    fun orderNum() {
        items.saveAndFlush(Item())
        // The embedded GafOrderNum is stored in column ORDER_NUM and defaults to 0.
        assertEquals(0, (em.createNativeQuery("select ORDER_NUM from ITEM").singleResult as Number).toInt())

        val mapper = ObjectMapper()
        // GafOrderNum is written as its bare number and read back from one.
        assertEquals("[5,0]", mapper.writeValueAsString(listOf(GafOrderNum(5), GafOrderNum())))
        assertEquals(7, mapper.readValue("7", GafOrderNum::class.java).value)

        val num = GafOrderNum(5)
        // num is a val, so += must change the instance in place through plusAssign.
        num += 2
        assertEquals(7, num.value)
    }
}
