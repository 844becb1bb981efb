/*
 * Checks that CryptoContainerLkSup.getInstance with no arguments opens the container stored under
 * alias esia-lk-sup with its password, and returns its certificate, its public key and its private
 * key, including the lookup by serial number.
 */
package ru.vellanix.cryptopro.jcp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CryptoContainerLkSupTest {

    @TempDir
    Path dir;

    @Test
    void opensTheContainerOfTheShippedSettings() throws Exception {
        // The store folder is set before the container is written, so getInstance finds it there.
        TestPki.useStore(dir);
        KeyStore.PrivateKeyEntry entry = TestPki.container("esia-lk-sup", "esia-lk-sup-password");
        X509Certificate cert = (X509Certificate) entry.getCertificate();
        CryptoContainerLkSup container = CryptoContainerLkSup.getInstance();

        assertEquals(cert, container.getCertificate());
        assertEquals(cert.getPublicKey(), container.getPublicKey());
        assertArrayEquals(entry.getPrivateKey().getEncoded(), container.getPrivateKey().getEncoded());
        assertArrayEquals(entry.getPrivateKey().getEncoded(), container.getPrivateKey(cert.getSerialNumber()).getEncoded());
    }
}
