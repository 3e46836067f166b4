/*
 * Wraps a nullable Int stored in the ORDER_NUM column as an embeddable JPA value, and Jackson
 * reads and writes it as a bare JSON number rather than an object. Before persisting, a null value
 * becomes 0. Serialising a null wrapper or a null value also writes 0, and += treats null on
 * either side as 0.
 */
package gaf3.core.jpa

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import javax.persistence.Column
import javax.persistence.Embeddable
import javax.persistence.PrePersist

@Embeddable
@JsonSerialize(using = GafOrderNum.Serializer::class)
@JsonDeserialize(using = GafOrderNum.Deserializer::class)
class GafOrderNum @JvmOverloads constructor(value: Int? = null) {
    @Column(name = "ORDER_NUM")
    var value: Int? = value

    /**
     * Throws NumberFormatException when the string is not an integer, for example "abc".
     */
    constructor(value: String) : this(value.toInt())


    @PrePersist
    fun insertOrder() {
        // Example: a null value becomes 0 before insert, while an existing 5 is left unchanged.
        if (value == null) {
            value = 0
        }
    }

    operator fun plusAssign(other: Int?) {
        // Example: a null value plus 3 gives 3, and a value of 4 plus null gives 4.
        value = (value ?: 0) + (other ?: 0)
    }

    class Deserializer : JsonDeserializer<GafOrderNum>() {
        override fun deserialize(jsonParser: JsonParser?, deserializationContext: DeserializationContext?): GafOrderNum? {
            try {
                return if (jsonParser == null) {
                    null
                } else GafOrderNum(jsonParser.intValue)
            } catch (e: Exception) {
                // Any read failure, such as a non-numeric token, is rethrown wrapped in an
                // unchecked RuntimeException.
                throw RuntimeException(e)
            }

        }
    }

    class Serializer : JsonSerializer<GafOrderNum>() {
        override fun serialize(num: GafOrderNum?, jsonGenerator: JsonGenerator, serializerProvider: SerializerProvider) {
            val number = num?.value ?: 0
            jsonGenerator.writeNumber(number)
        }
    }
}
