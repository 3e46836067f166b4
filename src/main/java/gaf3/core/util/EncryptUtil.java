/*
 * Reversibly encrypts strings through PasswordUtil and marks each result with WRAP_PREFIX, so
 * CryptWrap skips input that is already wrapped and CryptUnwrap strips the marker before
 * decrypting. Any failure is logged as a warning and the input is returned unchanged.
 */
package gaf3.core.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EncryptUtil {
	private static Log LOG = LogFactory.getLog(EncryptUtil.class);
    public static final String WRAP_PREFIX="WRAPPED:";
 
    public static String CryptWrap(String plaintext){
        // Null and already-prefixed values pass through untouched, so wrapping twice adds only one
        // prefix.
        if(isWrapped(plaintext) || plaintext==null)return plaintext;
        try {
            String encStr= PasswordUtil.encrypt( plaintext );
            return WRAP_PREFIX+ encStr;
        } catch (Exception ex){
        	LOG.warn("CrypeWrap failed:"+ex.getMessage());
            return plaintext;
        }
    }
 
    public static String CryptUnwrap(String plaintext){
        // Input without the prefix is still tried as raw ciphertext; if decryption throws, the
        // input comes back as is.
        if( !isWrapped( plaintext ) ){
            try {
                return  PasswordUtil.decrypt(plaintext);
            }catch (Exception ex){
            	LOG.warn("CrypeUnwrap failed:"+ex.getMessage());
                return plaintext;
            }
        }else{
            try {
                // Strips the marker, e.g. "WRAPPED:abc" leaves "abc" for decryption.
                String encStr= plaintext.substring(WRAP_PREFIX.length());
                return  PasswordUtil.decrypt( encStr );
            }catch (Exception ex){
            	LOG.warn("CrypeUnwrap failed:"+ex.getMessage());
                return plaintext;
            }
        }
    }
 
    private static boolean isWrapped(String data){
        if(data==null) return false;
        return data.startsWith(WRAP_PREFIX);
    }
 
    public static void main(String[] args) throws Exception {
    	String encdata = "WRAPPED:0350MwGjTiI4C8O8o61/VA==";
        String decdata = EncryptUtil.CryptUnwrap(encdata);
        System.out.println(decdata);
        System.out.println("加解密成功！");
    }
}
