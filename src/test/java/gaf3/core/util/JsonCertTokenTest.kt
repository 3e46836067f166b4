/*
 * Builds signed tokens and checks that JsonCertToken.parse accepts a valid one and rejects each
 * kind of bad one with errcode -15. A token is three Base64url parts joined by dots: the JSON
 * payload, an SHA256withRSA signature over it, and the DER certificate of the signing key. The
 * test makes its self-signed certificates trusted by writing them to a temporary PKCS12 store and
 * pointing the javax.net.ssl trust-store properties at it. Afterwards it clears those properties
 * so that later tests fall back to the JVM default.
 */
package gaf3.core.util

import gaf3.core.exception.BusinessError
import java.io.File
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Signature
import java.security.cert.CertificateFactory
import java.util.Base64
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class JsonCertTokenTest {
    private fun keyPair() = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
    private val keys = keyPair()
    /**
     * The certificate is self-signed, with the same name as issuer and subject. It is valid from
     * two days before notAfter until notAfter, and by default it ends a day from now.
     */
    private fun certificate(serial: Long, notAfter: Long = System.currentTimeMillis() + 86400000, keys: KeyPair = this.keys) =
        X500Name("CN=alice,O=gaf3").let {
            JcaX509v3CertificateBuilder(it, BigInteger.valueOf(serial), Date(notAfter - 2 * 86400000), Date(notAfter), it, keys.public)
                .build(JcaContentSignerBuilder("SHA256withRSA").build(keys.private)).encoded
        }
    private val cert = certificate(1)
    /**
     * Its validity ended a day ago, though it still goes into the trust store.
     */
    private val expired = certificate(2, System.currentTimeMillis() - 86400000)

    private fun sign(payload: String, keys: KeyPair = this.keys) = Signature.getInstance("SHA256withRSA").run {
        initSign(keys.private)
        update(payload.toByteArray())
        sign()
    }

    /**
     * By default the signature matches the payload and the certificate is the trusted, current
     * one; callers pass other parts to break one thing at a time.
     */
    private fun token(payload: String, signature: ByteArray = sign(payload), cert: ByteArray = this.cert) = Base64.getUrlEncoder().let {
        listOf(payload.toByteArray(), signature, cert).joinToString(".") { part -> it.encodeToString(part) }
    }

    @Test
    fun parseChecksSignatureSubjectAndExpiry() {
        // the service trusts `cert` and `expired` through the JVM's trust store
        val store = File.createTempFile("trust", ".p12").apply { deleteOnExit() }
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            listOf(cert, expired).forEachIndexed { i, c ->
                setCertificateEntry("c$i", CertificateFactory.getInstance("X.509").generateCertificate(c.inputStream()))
            }
            store.outputStream().use { store(it, "changeit".toCharArray()) }
        }
        val settings = mapOf("javax.net.ssl.trustStore" to store.path, "javax.net.ssl.trustStorePassword" to "changeit",
            "javax.net.ssl.trustStoreType" to "PKCS12")
        settings.forEach { (k, v) -> System.setProperty(k, v) }
        try {
            // sub and exp are taken from the payload.
            val jct = JsonCertToken.parse(token("""{"sub":"alice","exp":1700000000}"""))
            assertEquals("alice", jct.sub)
            assertEquals(1700000000L, jct.exp)
            // Even without sub in the payload, parse reports alice, the certificate's common name.
            assertEquals("alice", JsonCertToken.parse(token("""{"exp":1}""")).sub)

            // These are rejected in turn: a sub that differs from the certificate name, a
            // signature over another payload, a payload without exp, a key and certificate missing
            // from the trust store, an expired certificate, and text without three parts.
            listOf(
                token("""{"sub":"bob","exp":1}"""),
                token("""{"sub":"alice","exp":2}""", sign("""{"sub":"alice","exp":1}""")),
                token("""{"sub":"alice"}"""),
                keyPair().let { token("""{"sub":"alice","exp":1}""", sign("""{"sub":"alice","exp":1}""", it), certificate(3, keys = it)) },
                token("""{"sub":"alice","exp":1}""", cert = expired),
                "a.b"
            ).forEach {
                // Every rejection must be a BusinessError with errcode -15.
                assertEquals(-15, assertThrows(BusinessError::class.java) { JsonCertToken.parse(it) }.errcode)
            }
        } finally {
            // Clearing the properties in finally keeps later tests from reading this temporary
            // store.
            settings.keys.forEach { System.clearProperty(it) }
        }
    }
}
