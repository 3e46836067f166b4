/*
 * Encrypts and decrypts password strings with AES through Bouncy Castle, exchanging ciphertext as
 * Base64 text. One key is built when the class loads and shared by both methods. Each call makes
 * its own cipher, so calls keep no cipher state between them.
 */
package gaf3.core.util;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Base64;

public class PasswordUtil {

	// 密钥: 系统属性 gaf3.password.key (Base64, 16/24/32字节), 未设置时为默认密钥
	private static final String KEY_SETTING = System.getProperty("gaf3.password.key");
	/**
	 * The property is read once at class load, so it must be set before this class is first used.
	 */
	private static final byte[] KEY_VALUE = KEY_SETTING != null ? Base64.decode(KEY_SETTING)
			: new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	private static KeyParameter key = new KeyParameter(KEY_VALUE);

	/**
	 * 密码加密
	 *
	 * @param prodata 需要加密的数据
	 * @return 加密后的数据
	 */
	public static String encrypt(String prodata) {
		// Null or empty input is returned unchanged, not encrypted.
		if(StringUtil.isNullOrEmpty(prodata)) return prodata;
		String ret = null;
		try {
			PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new AESEngine());
			cipher.init(true, key);

			// The platform default charset is used here and in decrypt, so both sides must run
			// with the same default.
			byte[] input = prodata.getBytes();

			int outlen = cipher.getOutputSize(input.length);
			byte[] output = new byte[outlen];
			int outL = cipher.processBytes(input, 0, input.length, output, 0);
			// getOutputSize already covers the padding, so the whole buffer is ciphertext. For
			// example, 5 bytes gives 16 bytes, and 16 bytes gives 32.
			cipher.doFinal(output, outL);
			ret = new String(Base64.encode(output));
		} catch (Exception ex) {
			throw new RuntimeException("密码加密错误！");
		}
		return ret;
	}

	/**
	 * 密码解密
	 *
	 * @param encdata 需要解密的数据
	 * @return 解密后的数据
	 */
	public static String decrypt(String encdata) {
		if(StringUtil.isNullOrEmpty(encdata)) return encdata;
		String ret = null;
		try {
			PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new AESEngine());
			cipher.init(false, key);

			byte[] input = Base64.decode(encdata.getBytes());
			int outlen = cipher.getOutputSize(input.length);
			byte[] output = new byte[outlen];
			int outL = cipher.processBytes(input, 0, input.length, output, 0);
			// Adding what doFinal returns drops the padding. For example, 32 cipher bytes of a
			// 16-byte text give an outL of 16.
			outL += cipher.doFinal(output, outL);
			ret = new String(output, 0, outL);
		} catch (Exception ex) {
			// Bad Base64, bad padding or the wrong key all end here.
			throw new RuntimeException("密码解密错误！");
		}
		return ret;
	}

	public static void main(String[] args) throws Exception {
		// This succeeds only if the loaded key is the one that encrypted this sample.
		String encdata = "0350MwGjTiI4C8O8o61/VA==";
		String decdata = decrypt(encdata);
		System.out.println(decdata);
		System.out.println("加解密成功！");
	}
}
