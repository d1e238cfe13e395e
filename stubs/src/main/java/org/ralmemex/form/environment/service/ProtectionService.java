package org.ralmemex.form.environment.service;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;

import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.ralmemex.exception.ExceptionWrapUtils;

/**
 * Stand-in for the maker's form sign-in module: an SM2 transmission key pair made at start.
 */
public class ProtectionService {

    private final TransmissionKey transmissionKey;

    public ProtectionService() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", new BouncyCastleProvider());
            generator.initialize(new ECGenParameterSpec("sm2p256v1"));
            this.transmissionKey = new TransmissionKey(Hex.encodeHexString(generator.generateKeyPair().getPrivate().getEncoded()));
        } catch (GeneralSecurityException e) {
            throw ExceptionWrapUtils.wrap(e);
        }
    }

    public TransmissionKey getTransmissionKey() {
        return transmissionKey;
    }

    public static final class TransmissionKey {

        private final String privateKey;

        private TransmissionKey(String privateKey) {
            this.privateKey = privateKey;
        }

        /**
         * Hex of the private key's PKCS#8 bytes.
         */
        public String getPrivateKey() {
            return privateKey;
        }
    }
}
