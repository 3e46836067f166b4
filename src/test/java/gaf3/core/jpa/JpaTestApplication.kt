/*
 * Declares the entities and repositories that JpaTest runs against, under a Spring Boot
 * application with JPA auditing switched on. Person's persistent columns carry per-field rules for
 * query by example. Its @Transient fields exist only to carry criteria: each one points a generic
 * matcher at another column, and may convert its value first. Person inherits the auditing
 * timestamps and order number that JpaTest reads from GafSortedTimestamp, while Item embeds a
 * GafOrderNum directly.
 */
package gaf3.core.jpa

import gaf3.core.jpa.annotation.GenericMatchers
import gaf3.core.jpa.annotation.ValueConvert
import gaf3.core.jpa.annotation.WithGenericMatcher
import gaf3.core.jpa.annotation.WithGenericMatcher.CustomMatcher
import gaf3.core.jpa.annotation.WithIgnoreCase
import gaf3.core.jpa.annotation.WithIgnorePath
import gaf3.core.jpa.annotation.WithStringMatcher
import gaf3.core.jpa.converter.AttributeConverter
import gaf3.core.jpa.converter.IDsConverter
import javax.persistence.Embedded
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.Id
import javax.persistence.Transient
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.data.domain.ExampleMatcher.MatchMode
import org.springframework.data.domain.ExampleMatcher.StringMatcher
import org.springframework.data.domain.Range
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.JpaSpecificationExecutor
import org.springframework.data.jpa.repository.config.EnableJpaAuditing

/** A service as a caller writes it: its entities, repositories and @EnableJpaAuditing. */
@SpringBootApplication
@EnableJpaAuditing
open class JpaTestApplication

/**
 * The class-level CONTAINING matcher covers string fields that have no matcher of their own, such
 * as name; code overrides it with ENDING.
 */
@Entity
@WithStringMatcher(StringMatcher.CONTAINING)
class Person(
    var name: String? = null,
    @WithGenericMatcher(CustomMatcher.GreaterThan) var age: Int? = null,
    @WithIgnoreCase var city: String? = null,
    @WithStringMatcher(StringMatcher.ENDING) var code: String? = null,
    @WithIgnorePath var note: String? = null,
    @Id @GeneratedValue var id: Long? = null,
    // example-only properties
    @Transient @WithGenericMatcher(CustomMatcher.LessThan, field = "age") var youngerThan: Int? = null,
    @Transient @WithGenericMatcher(CustomMatcher.In, field = "name")
    @ValueConvert(converter = IDsConverter::class) var names: String? = null,
    @Transient @WithGenericMatcher(CustomMatcher.Between, field = "age") var ages: Range<Int>? = null,
    @Transient @WithGenericMatcher(CustomMatcher.GreaterThanOrEqual, field = "age")
    @ValueConvert(converter = AttributeConverter::class, parameter = "minAge") var fromMinAge: Int? = null,
    @Transient var minAge: Int? = null,
    @Transient @GenericMatchers(WithGenericMatcher(field = "name"), WithGenericMatcher(field = "city"), matchMode = MatchMode.ANY)
    var nameOrCity: String? = null,
    @Transient @GenericMatchers(WithGenericMatcher(CustomMatcher.GreaterThan, "name"), WithGenericMatcher(CustomMatcher.GreaterThan, "city"))
    var afterNameAndCity: String? = null
) : GafSortedTimestamp()

/**
 * orderNum defaults to a new GafOrderNum, which JpaTest reads back from ORDER_NUM as 0.
 */
@Entity
class Item(@Id @GeneratedValue var id: Long? = null, @Embedded var orderNum: GafOrderNum? = GafOrderNum())

/**
 * JpaSpecificationExecutor supplies the findAll(Specification) that the query tests call.
 */
interface PersonRepository : JpaRepository<Person, Long>, JpaSpecificationExecutor<Person>

interface ItemRepository : JpaRepository<Item, Long>
