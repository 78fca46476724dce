/*
 * Stand-in for the WireGuard library's KeyPair, which the registry does not serve: a real
 * Curve25519 key pair from the JDK's own X25519 generator, each key given as standard base64 of
 * its 32 raw bytes.
 */
package com.wireguard.crypto;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;

public final class KeyPair {
    private final Key privateKey;
    private final Key publicKey;

    public KeyPair() {
        java.security.KeyPair pair;
        try {
            pair = KeyPairGenerator.getInstance("X25519", "SunEC").generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        // Both JDK encodings (X.509 and PKCS#8) end with the 32 raw key bytes.
        privateKey = new Key(lastBytes(pair.getPrivate().getEncoded()));
        publicKey = new Key(lastBytes(pair.getPublic().getEncoded()));
    }

    private static byte[] lastBytes(byte[] encoded) {
        return Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length);
    }

    public Key getPrivateKey() {
        return privateKey;
    }

    public Key getPublicKey() {
        return publicKey;
    }

    public static final class Key {
        private final byte[] raw;

        Key(byte[] raw) {
            this.raw = raw;
        }

        public String toBase64() {
            return Base64.getEncoder().encodeToString(raw);
        }
    }
}
