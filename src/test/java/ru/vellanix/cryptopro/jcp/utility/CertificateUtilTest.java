/*
 * Feeds CertificateUtil.parseCertificateSubjectDN certificates whose subject names are built with
 * Bouncy Castle and checks which SubjectDetails fields it fills. The helper issues each
 * certificate from a fresh key pair with issuer CN=CA, so only the subject varies between tests.
 */
package ru.vellanix.cryptopro.jcp.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNumericString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.junit.jupiter.api.Test;

import ru.vellanix.crypto.util.des.checkresult._1_0.DESCheckResult;
import ru.vellanix.cryptopro.jcp.TestPki;

class CertificateUtilTest {

    private static DESCheckResult.Des.SubjectDetails details(X500Name subject) throws Exception {
        KeyPair keys = TestPki.keyPair();
        X509Certificate cert = TestPki.certificate(subject, keys.getPublic(), "CN=CA", keys.getPrivate(), false);
        return CertificateUtil.parseCertificateSubjectDN(cert);
    }

    @Test
    void fillsSubjectDetailsAndDecodesOidAttributes() throws Exception {
        // Values include a comma, quotes and an equals sign, which must survive parsing of the
        // name rather than splitting it.
        DESCheckResult.Des.SubjectDetails details = details(new X500NameBuilder(BCStyle.INSTANCE)
                .addRDN(BCStyle.CN, "Иванов Иван")
                .addRDN(BCStyle.SURNAME, "Иванов")
                .addRDN(BCStyle.GIVENNAME, "Иван")
                .addRDN(BCStyle.O, "ООО \"Рога, копыта\"")
                .addRDN(BCStyle.T, "Директор=руководитель")
                .addRDN(BCStyle.L, "Москва")
                .addRDN(new ASN1ObjectIdentifier("1.2.643.100.1"), new DERNumericString("1027700132195"))
                .addRDN(new ASN1ObjectIdentifier("1.2.643.3.131.1.1"), new DERNumericString("007707083893"))
                .addRDN(new ASN1ObjectIdentifier("1.2.643.100.3"), new DERNumericString("12345678901"))
                .build());

        assertEquals("Иванов Иван", details.getCn());
        assertEquals("Иванов", details.getSn());
        assertEquals("Иван", details.getGn());
        assertEquals("ООО \"Рога, копыта\"", details.getOrganization());
        // getTitile is the accessor that must return the T attribute.
        assertEquals("Директор=руководитель", details.getTitile());
        assertEquals("Москва", details.getCity());
        assertEquals("1027700132195", details.getOgrn());
        assertEquals("007707083893", details.getInn());
        assertEquals("12345678901", details.getSnils());
    }

    @Test
    void leavesSurnameUnsetWithoutGivenName() throws Exception {
        // With SURNAME but no GIVENNAME, the test expects neither sn nor gn to be set, while cn is
        // still filled.
        DESCheckResult.Des.SubjectDetails details = details(new X500Name("CN=Иванов, SURNAME=Иванов"));

        assertEquals("Иванов", details.getCn());
        assertNull(details.getSn());
        assertNull(details.getGn());
    }
}
