package org.ralmemex.security.crypto;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.ralmemex.exception.ExceptionWrapUtils;

/**
 * Stand-in for the maker's framework: SM2 keys, on Bouncy Castle.
 */
public final class SmUtils {

    private SmUtils() {
    }

    /**
     * From the hex of the key's PKCS#8 bytes.
     */
    public static PrivateKey getSm2PrivateKey(String privateKey) {
        try {
            return KeyFactory.getInstance("EC", new BouncyCastleProvider())
                    .generatePrivate(new PKCS8EncodedKeySpec(Hex.decodeHex(privateKey)));
        } catch (GeneralSecurityException | DecoderException e) {
            throw ExceptionWrapUtils.wrap(e);
        }
    }
}
