package com.jaltenia.security.encrypt;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import org.apache.commons.io.IOUtils;

/**
 * Stand-in for the host: RSA (PKCS#1 v1.5) decryption of base64 text with the stand-in's own key
 * pair (rsa-private.pem; rsa-public.pem beside it encrypts, e.g. with openssl pkeyutl -encrypt).
 */
public class RSAUtils {

    private static PrivateKey privateKey;

    public static String decryptByDefaultPrivateKey(String data) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, getPrivateKey());
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(data)), StandardCharsets.UTF_8);
    }

    private static synchronized PrivateKey getPrivateKey() throws Exception {
        if (privateKey == null) {
            try (InputStream in = RSAUtils.class.getResourceAsStream("/rsa-private.pem")) {
                String pem = IOUtils.toString(in, StandardCharsets.UTF_8).replaceAll("-----[A-Z ]+-----", "");
                privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem)));
            }
        }
        return privateKey;
    }
}
