/*
 * Parses and verifies a dot-separated token of three URL-safe Base64 parts: a JSON payload, an RSA
 * SHA-256 signature over the payload bytes, and an encoded X.509 certificate. parse decodes the
 * parts and checks that the certificate is within its validity period and trusted by the JVM
 * default trust store. It then verifies the signature with the certificate's public key and reads
 * exp and sub from the JSON. The subject is sub when present and otherwise the certificate's CN,
 * and when both exist they must be equal.
 */
package gaf3.core.util

import com.alibaba.fastjson.JSON
import gaf3.core.exception.BusinessError
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.util.Base64
import java.util.regex.Pattern
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.crypto.Signer
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.params.AsymmetricKeyParameter
import org.bouncycastle.crypto.signers.RSADigestSigner
import org.bouncycastle.crypto.util.PublicKeyFactory
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The constructor is private, so instances come only from parse.
 */
class JsonCertToken private constructor(){
    private var payload: String? = null
    private var signature: ByteArray? = null
    private var certificate: X509CertificateHolder? = null

    val alg = "HS256"
    var exp: Long = 0
    /**
     * parse always assigns this before returning.
     */
    lateinit var sub: String

    companion object {
        val log: Logger = LoggerFactory.getLogger(JsonCertToken::class.java)

        // JVM信任库(javax.net.ssl.trustStore), 首次解析时读取
        private val trustManager by lazy {
            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            tmf.init(null as KeyStore?)
            tmf.trustManagers.filterIsInstance<X509TrustManager>().first()
        }

        fun parse(token: String): JsonCertToken {
            val jct = JsonCertToken()

            // 分割Token
            val tokens = token.split(".").toTypedArray()
            // split takes "." literally, not as a regex, so "a.b" gives 2 parts and "a.b.c.d"
            // gives 4, and both are rejected.
            if (tokens.size != 3) {
                throw BusinessError(BusinessError.ERR_TOKEN_INVALID, "证书认证Token格式无效")
            }

            lateinit var payload: ByteArray
            lateinit var signData: ByteArray
            lateinit var cert: ByteArray
            // An invalid Base64 part makes the decoder throw IllegalArgumentException, which is
            // caught here as Throwable.
            try {
                // Base64解析
                val decoder = Base64.getUrlDecoder()
                payload = decoder.decode(tokens[0])
                signData = decoder.decode(tokens[1])
                cert = decoder.decode(tokens[2])
            } catch (e: Throwable) {
                log.error("解析Token失败", e)
                throw BusinessError(BusinessError.ERR_TOKEN_INVALID, "证书认证Token格式无效")
            }

            // 验证签名 base64编码(json) 和 证书
            val certHolder : X509CertificateHolder
            val pubKey: AsymmetricKeyParameter
            try {
                // A malformed certificate or an unreadable public key raises IOException.
                certHolder = X509CertificateHolder(cert)
                pubKey = PublicKeyFactory.createKey(certHolder.subjectPublicKeyInfo)
            } catch (e: IOException) {
                log.error("解析证书失败", e)
                throw BusinessError(BusinessError.ERR_TOKEN_INVALID, "解析证书失败")
            }

            // 证书须在有效期内, 且为JVM信任库所信任
            try {
                val x509 = JcaX509CertificateConverter().getCertificate(certHolder)
                x509.checkValidity()
                // A certificate that does not chain to a trusted root throws CertificateException,
                // which is a GeneralSecurityException.
                trustManager.checkClientTrusted(arrayOf(x509), "RSA")
            } catch (e: GeneralSecurityException) {
                log.debug("证书验证失败: {}", e.message)
                throw BusinessError(BusinessError.ERR_TOKEN_INVALID, "Token验证失败: 证书不可信")
            }

            // Verify mode (init false) checks a PKCS#1 v1.5 signature over the SHA-256 DigestInfo.
            // The signed data is the decoded JSON bytes, not their Base64 text.
            val signer: Signer = RSADigestSigner(SHA256Digest(), NISTObjectIdentifiers.id_sha256)
            signer.init(false, pubKey)

            signer.update(payload, 0, payload.size)
            if (!signer.verifySignature(signData)) {
                log.debug("签名验证失败")
                throw BusinessError(BusinessError.ERR_TOKEN_INVALID, "Token验证失败: 签名验证失败")
            }

            // 判断 json token格式
            // 判断 特征名称
            val json = JSON.parseObject(String(payload))
            // A missing or null exp fails here, since getLong returns a nullable Long.
            val timestamp = json.getLong("exp") ?: throw BusinessError(BusinessError.ERR_TOKEN_INVALID, "证书认证Token格式无效")

            val name = json.getString("sub")
            val dn = certHolder.subject.toString()
            val cn = parseDN(dn)
            // The comparison is exact and case-sensitive. A token with no sub passes and takes the
            // CN.
            if (name != null && name != cn) {
                log.debug("名称不匹配: {} - {}", name, cn)
                throw BusinessError(BusinessError.ERR_TOKEN_INVALID, "Token验证失败: 名称不匹配")
            }

            log.trace("Token验证成功: {}", name ?: cn)

            jct.exp = timestamp
            jct.sub = name ?: cn

            return jct
        }

        /**
         * Returns the first CN value, matching case-insensitively and stopping at the next comma.
         * For example, "CN=svc,O=Org" gives "svc".
         */
        private fun parseDN(dn: String): String {
            val extractor = "CN=([^,]*),?"
            val pattern = Pattern.compile(extractor, Pattern.CASE_INSENSITIVE)
            val matcher = pattern.matcher(dn)
            if (!matcher.find()) {
                log.error("解析DN失败: {}", dn)
                throw BusinessError("解析DN失败")
            }
            return matcher.group(1)
        }
    }
}
