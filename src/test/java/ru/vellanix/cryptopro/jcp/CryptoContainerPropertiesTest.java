/*
 * Checks CryptoContainer.getInstance built from Properties with the shown key prefix. The
 * container opens the alias named by keystore.alias, returns that key only for its own serial
 * number, exposes the PKCS12 trust store and lists the certificates in the store.
 */
package ru.vellanix.cryptopro.jcp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CryptoContainerPropertiesTest {

    private static final String PREFIX = "org.apache.ws.security.crypto.merlin.";

    @TempDir
    Path dir;

    @Test
    void opensConfiguredAliasDecryptKeysAndTrustStore() throws Exception {
        TestPki.useStore(dir.resolve("store"));
        KeyStore.PrivateKeyEntry main = TestPki.container("main", "main-password");
        KeyStore.PrivateKeyEntry other = TestPki.container("other", "other-password");
        X509Certificate mainCert = (X509Certificate) main.getCertificate();
        TestPki.trustStore(dir.resolve("trust.p12"), "trust-password", mainCert);

        Properties props = new Properties();
        props.setProperty(PREFIX + "keystore.type", "HDImageStore");
        props.setProperty(PREFIX + "keystore.alias", "main");
        props.setProperty(PREFIX + "keystore.password", "main-password");
        // The password is given both as the general keystore.password and per alias as
        // keystore.password.main.
        props.setProperty(PREFIX + "keystore.password.main", "main-password");
        props.setProperty(PREFIX + "truststore.file", dir.resolve("trust.p12").toString());
        props.setProperty(PREFIX + "truststore.type", "PKCS12");
        props.setProperty(PREFIX + "truststore.password", "trust-password");
        CryptoContainer container = CryptoContainer.getInstance(props);

        assertEquals(mainCert, container.getCertificate());
        assertEquals(mainCert.getPublicKey(), container.getPublicKey());
        assertArrayEquals(main.getPrivateKey().getEncoded(), container.getPrivateKey().getEncoded());
        assertArrayEquals(main.getPrivateKey().getEncoded(), container.getPrivateKey(mainCert.getSerialNumber()).getEncoded());
        // The other container sits in the same store but is not the configured alias, so its
        // serial number yields null.
        assertNull(container.getPrivateKey(((X509Certificate) other.getCertificate()).getSerialNumber()));
        // The trust store file holds the main certificate under alias ca, as TestPki.trustStore
        // writes it.
        assertEquals(mainCert, container.getTrustStore().getCertificate("ca"));
        // Two containers were written to the store, and two certificates are listed.
        assertEquals(2, container.loadCertificateList().size());
    }
}
