/*
 * Checks validateCertPath: a chain is accepted only when it leads to the given trust anchor, the
 * CRL does not revoke it, and the end point is the chain's own certificate. The LkPu and LkSup
 * variants accept the same valid case.
 */
package ru.vellanix.cryptopro.jcp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x500.X500Name;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ValidateCertPathTest {

    @TempDir
    Path dir;

    @Test
    void acceptsOnlyAnUnrevokedChainToTheTrustedCaForTheEndPoint() throws Exception {
        KeyPair caKeys = TestPki.keyPair();
        X509Certificate ca = TestPki.selfSigned("CN=CA", caKeys);
        X509Certificate otherCa = TestPki.selfSigned("CN=Other CA", TestPki.keyPair());
        X509Certificate user = TestPki.certificate(new X500Name("CN=User"), TestPki.keyPair().getPublic(), "CN=CA", caKeys.getPrivate(), false);
        X509Certificate another = TestPki.certificate(new X500Name("CN=Another"), TestPki.keyPair().getPublic(), "CN=CA", caKeys.getPrivate(), false);
        // Both CRLs are issued by the same CA; only the second lists user as revoked.
        File emptyCrl = TestPki.crl(dir.resolve("empty.crl"), ca, caKeys.getPrivate());
        File revokingCrl = TestPki.crl(dir.resolve("revoking.crl"), ca, caKeys.getPrivate(), user);
        X509Certificate[] chain = {user};
        X509Certificate[] anchors = {ca};

        assertTrue(CryptoContainer.validateCertPath(emptyCrl, chain, anchors, user));
        assertFalse(CryptoContainer.validateCertPath(revokingCrl, chain, anchors, user));
        // The same chain checked against an unrelated CA as anchor must fail.
        assertFalse(CryptoContainer.validateCertPath(emptyCrl, chain, new X509Certificate[]{otherCa}, user));
        // another is issued by the same CA but is not in the chain, so using it as the end point
        // fails.
        assertFalse(CryptoContainer.validateCertPath(emptyCrl, chain, anchors, another));

        assertTrue(CryptoContainerLkPu.validateCertPath(emptyCrl, chain, anchors, user));
        assertTrue(CryptoContainerLkSup.validateCertPath(emptyCrl, chain, anchors, user));
    }
}
