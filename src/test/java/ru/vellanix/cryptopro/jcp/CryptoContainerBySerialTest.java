/*
 * Checks that a container from getInstance answers by certificate serial number for each container
 * in the store, not for one alias only.
 */
package ru.vellanix.cryptopro.jcp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.vellanix.cryptopro.jcp.crypt.CryptoContainerException;

class CryptoContainerBySerialTest {

    @TempDir
    Path dir;

    @Test
    void answersForEveryContainerBySerialNumber() throws Exception {
        // The store folder points at the temporary directory before any container is written, so
        // both entries land there.
        TestPki.useStore(dir);
        KeyStore.PrivateKeyEntry first = TestPki.container("first", "first-password");
        KeyStore.PrivateKeyEntry second = TestPki.container("second", "second-password");
        String firstSerial = ((X509Certificate) first.getCertificate()).getSerialNumber().toString();
        String secondSerial = ((X509Certificate) second.getCertificate()).getSerialNumber().toString();
        CryptoContainer container = CryptoContainer.getInstance("");

        assertTrue(container.checkPrivateKey(firstSerial, "first-password"));
        assertTrue(container.checkPrivateKey(secondSerial, "second-password"));
        // A valid serial number with another container's password must throw, not return false.
        assertThrows(CryptoContainerException.class, () -> container.checkPrivateKey(firstSerial, "second-password"));
        // The MIME decoder accepts line breaks in the Base64 certificate text.
        assertArrayEquals(second.getCertificate().getEncoded(), Base64.getMimeDecoder().decode(container.getCertBySerialNum(secondSerial)));
        assertArrayEquals(first.getPrivateKey().getEncoded(), container.getPrivateKeyBySerialNum(firstSerial, "first-password").getEncoded());
        // Serial number one is never issued, because TestPki serials start from the current time
        // in milliseconds, so the lookup yields null.
        assertNull(container.getPrivateKey(BigInteger.ONE));
    }
}
