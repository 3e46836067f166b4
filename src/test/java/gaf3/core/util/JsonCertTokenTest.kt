package gaf3.core.util

import gaf3.core.exception.BusinessError
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class JsonCertTokenTest {
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
    private val cert = X500Name("CN=alice,O=gaf3").let {
        JcaX509v3CertificateBuilder(it, BigInteger.ONE, Date(), Date(System.currentTimeMillis() + 86400000), it, keys.public)
            .build(JcaContentSignerBuilder("SHA256withRSA").build(keys.private)).encoded
    }

    private fun sign(payload: String) = Signature.getInstance("SHA256withRSA").run {
        initSign(keys.private)
        update(payload.toByteArray())
        sign()
    }

    private fun token(payload: String, signature: ByteArray = sign(payload)) = Base64.getUrlEncoder().let {
        listOf(payload.toByteArray(), signature, cert).joinToString(".") { part -> it.encodeToString(part) }
    }

    @Test
    fun parseChecksSignatureSubjectAndExpiry() {
        val jct = JsonCertToken.parse(token("""{"sub":"alice","exp":1700000000}"""))
        assertEquals("alice", jct.sub)
        assertEquals(1700000000L, jct.exp)
        assertEquals("alice", JsonCertToken.parse(token("""{"exp":1}""")).sub)

        listOf(
            token("""{"sub":"bob","exp":1}"""),
            token("""{"sub":"alice","exp":2}""", sign("""{"sub":"alice","exp":1}""")),
            token("""{"sub":"alice"}"""),
            "a.b"
        ).forEach {
            assertEquals(-15, assertThrows(BusinessError::class.java) { JsonCertToken.parse(it) }.errcode)
        }
    }
}
