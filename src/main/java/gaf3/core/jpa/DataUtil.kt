/*
 * Null-tolerant helpers for JPA data: emptiness checks for lists and byte arrays, and conversions
 * between JDBC Clob/Blob values and in-memory strings or byte arrays. Each conversion returns null
 * for null input. It also returns null after printing the stack trace of any exception it catches,
 * so callers cannot tell a failure from a missing value.
 */
package gaf3.core.jpa

import org.apache.commons.io.IOUtils
import java.io.ByteArrayOutputStream
import java.io.CharArrayWriter
import java.io.IOException
import java.sql.Blob
import java.sql.Clob
import java.sql.SQLException
import javax.sql.rowset.serial.SerialBlob
import javax.sql.rowset.serial.SerialException

object DataUtil {

    const val ZeroID = "00000000-0000-0000-0000-000000000000"

    fun <T> isNotEmpty(datas: List<T>?): Boolean {
        // True only when the list is non-null and has at least one element; null and empty both
        // give false.
        return !(datas == null || datas.isEmpty())
    }

    fun isNotEmpty(datas: ByteArray?): Boolean {
        return !(datas == null || datas.isEmpty())
    }

    /**
     *  clob转成String
     */
    @Deprecated("历史版本")
    fun clob2Str(data: Clob?): String? {
        if (data == null) {
            return null
        }
        try {
            val reader = data.characterStream
            val w = CharArrayWriter()
            // use closes the character stream even when the copy throws, and the whole Clob
            // content is buffered in memory.
            reader.use { IOUtils.copy(it, w) }
            return w.toString()
        } catch (e: SQLException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     *  blob转成byte数组
     */
    @Deprecated("历史版本")
    fun blob2bytes(data: Blob?): ByteArray? {
        if (data == null) {
            return null
        }
        try {
            val inputStream = data.binaryStream
            val output = ByteArrayOutputStream()
            inputStream.use { IOUtils.copy(it, output) }
            return output.toByteArray()
        } catch (e: SQLException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * byte数组 转 blob
     */
    @Deprecated("历史版本")
    fun bytes2blob(data: ByteArray?): Blob? {
        // An empty array gives null just like a null one, so this method never produces an empty
        // Blob.
        if (data == null || data.isEmpty()) {
            return null
        }
        try {
            return SerialBlob(data)
        } catch (e: SerialException) {
            e.printStackTrace()
        } catch (e: SQLException) {
            e.printStackTrace()
        }
        return null
    }
}
