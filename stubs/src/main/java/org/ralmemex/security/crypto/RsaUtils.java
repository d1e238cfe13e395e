package org.ralmemex.security.crypto;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.ralmemex.exception.ExceptionWrapUtils;

/**
 * Stand-in for the maker's framework: RSA key pairs and keys from their encoded bytes.
 */
public final class RsaUtils {

    private static final String RSA = "RSA";

    private RsaUtils() {
    }

    public static KeyPair generateCryptoKey(int keySize) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(RSA);
            generator.initialize(keySize);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw ExceptionWrapUtils.wrap(e);
        }
    }

    /**
     * From X.509 (SubjectPublicKeyInfo) bytes.
     */
    public static RSAPublicKey getPublicKey(byte[] encoded) {
        try {
            return (RSAPublicKey) KeyFactory.getInstance(RSA).generatePublic(new X509EncodedKeySpec(encoded));
        } catch (GeneralSecurityException e) {
            throw ExceptionWrapUtils.wrap(e);
        }
    }

    /**
     * From PKCS#8 bytes.
     */
    public static RSAPrivateKey getPrivateKey(byte[] encoded) {
        try {
            return (RSAPrivateKey) KeyFactory.getInstance(RSA).generatePrivate(new PKCS8EncodedKeySpec(encoded));
        } catch (GeneralSecurityException e) {
            throw ExceptionWrapUtils.wrap(e);
        }
    }
}
