/*
 * Checks the JSON shape of the result envelopes, and how PageParam turns skip, limit and sort
 * calls into a Spring PageRequest.
 */
package gaf3.core.data

import com.fasterxml.jackson.databind.ObjectMapper
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.data.domain.Sort

class DataTest {
    private val mapper = ObjectMapper()

    @Test
    fun envelopesAsJson() {
        val error = JsonResult<String>(-2, "bad").apply { details = "why" }
        assertEquals("""{"errcode":-2,"errmsg":"bad","details":"why","data":null}""", mapper.writeValueAsString(error))
        // When errmsg and details are not set, they are left out of the JSON, while the error
        // envelope above still writes data as null.
        assertEquals("""{"errcode":3,"data":[1]}""", mapper.writeValueAsString(JsonResult(listOf(1), 3)))
        assertEquals("""{"errcode":0,"errmsg":"ok"}""", mapper.writeValueAsString(ErrorResult()))
        assertEquals("""{"data":["a"],"total":1}""", mapper.writeValueAsString(PagedData(listOf("a"), 1)))
        // An empty PagedData writes only its total, which is 0.
        assertEquals("""{"total":0}""", mapper.writeValueAsString(PagedData<String>()))
    }

    @Test
    fun pageRequestFromSkipAndLimit() {
        // Skip 20 with limit 10 gives page 20 / 10 = 2, with a page size of 10.
        val plain = PageParam.of(skip = 20, limit = 10).toPageRequest()
        assertEquals(2, plain.pageNumber)
        assertEquals(10, plain.pageSize)
        assertTrue(plain.sort.isUnsorted)

        // Only the first sortBy shows up in the result, because the later sortBy("age") adds no
        // second order; a sortBy with no properties leaves the request unsorted.
        val sorted = PageParam.of(limit = 5).sortBy(Sort.Direction.DESC, "name").sortBy("age").toPageRequest()
        assertEquals(Sort.by(Sort.Direction.DESC, "name"), sorted.sort)
        assertTrue(PageParam.of().sortBy().toPageRequest().sort.isUnsorted)
    }
}
