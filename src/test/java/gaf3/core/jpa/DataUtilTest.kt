/*
 * Checks DataUtil's LOB helpers: bytes round-trip through a Blob, an empty array gives no Blob,
 * and a null LOB gives null.
 */
package gaf3.core.jpa

import javax.sql.rowset.serial.SerialClob
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

@Suppress("DEPRECATION")
class DataUtilTest {

    @Test
    fun lobs() {
        val bytes = byteArrayOf(1, 2, 3)
        assertArrayEquals(bytes, DataUtil.blob2bytes(DataUtil.bytes2blob(bytes)))
        assertNull(DataUtil.bytes2blob(ByteArray(0)))
        assertNull(DataUtil.blob2bytes(null))
        // The text of a SerialClob comes back whole.
        assertEquals("text", DataUtil.clob2Str(SerialClob("text".toCharArray())))
        assertNull(DataUtil.clob2Str(null))
        // An empty list does not count as not empty.
        assertFalse(DataUtil.isNotEmpty(emptyList<Int>()))
    }
}
