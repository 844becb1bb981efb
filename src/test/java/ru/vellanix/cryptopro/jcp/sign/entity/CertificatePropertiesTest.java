/*
 * Issues a certificate with TestPki from one key pair, with distinct subject and issuer names, and
 * checks that CertificateProperties reports its version, serial, validity dates and signature
 * algorithm and splits both names into their CN, O, L and C parts.
 */
package ru.vellanix.cryptopro.jcp.sign.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x500.X500Name;
import org.junit.jupiter.api.Test;

import ru.vellanix.cryptopro.jcp.TestPki;

class CertificatePropertiesTest {

    @Test
    void readsCertificateAndPrincipalFields() throws Exception {
        KeyPair keys = TestPki.keyPair();
        // The escaped comma in the O value must stay part of the value, giving "Рога, копыта",
        // instead of splitting the name.
        X509Certificate cert = TestPki.certificate(new X500Name("CN=Иванов, O=Рога\\, копыта, L=Москва, C=RU"), keys.getPublic(),
                "CN=Тестовый УЦ, O=УЦ", keys.getPrivate(), false);

        CertificateProperties properties = new CertificateProperties(cert);

        assertEquals(3, properties.getVersion());
        // The serial is expected in hexadecimal, unlike the decimal serial passed to
        // decryptMessage in EncryptionManagerTest.
        assertEquals(cert.getSerialNumber().toString(16), properties.getSerialNumber());
        assertEquals(cert.getNotBefore(), properties.getNotBeforeDate());
        assertEquals(cert.getNotAfter(), properties.getNotAfterDate());
        assertEquals("GOST3411-2012-256WITHECGOST3410-2012-256", properties.getSignatoreAlgName());
        assertEquals("Иванов", properties.getSubjectDN().getName());
        assertEquals("Рога, копыта", properties.getSubjectDN().getOrganization());
        assertEquals("Москва", properties.getSubjectDN().getLocation());
        assertEquals("RU", properties.getSubjectDN().getCountry());
        assertEquals("Тестовый УЦ", properties.getIssuerDN().getName());
        assertEquals("УЦ", properties.getIssuerDN().getOrganization());
    }
}
