/*
 * Builds GOST R 34.10-2012 test material: 256-bit key pairs, certificates and CRLs signed with
 * GOST keys, PKCS12 trust stores, and key entries in an HDImageStore keystore whose folder is
 * chosen through a system property. All certificates draw from one serial counter. Each
 * certificate and CRL is valid from one day before to one day after the moment it is made.
 */
package ru.vellanix.cryptopro.jcp;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Ключи ГОСТ Р 34.10-2012, сертификаты и списки отзыва для тестов, контейнеры в хранилище стенд-ина.
 */
public final class TestPki {

    /**
     * Starts at the current time in milliseconds and is incremented atomically for each
     * certificate, so serial numbers within a run are unique and increasing, and small values such
     * as 1 are not issued.
     */
    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86_400_000L;

    private TestPki() {
    }

    /** Хранилище HDImageStore стенд-ина в заданной папке. */
    public static void useStore(Path dir) {
        // Sets hdimage.store.dir for the whole JVM; tests call this before container so entries
        // are written and read in their temporary folder.
        System.setProperty("hdimage.store.dir", dir.toString());
    }

    public static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("ECGOST3410-2012");
        // Named parameter set A for 256-bit GOST R 34.10-2012 keys.
        generator.initialize(new ECGenParameterSpec("Tc26-Gost-3410-12-256-paramSetA"));
        return generator.generateKeyPair();
    }

    public static X509Certificate certificate(X500Name subject, PublicKey subjectKey, String issuer, PrivateKey issuerKey, boolean ca) throws Exception {
        Date now = new Date();
        // Validity runs from now minus one day to now plus one day, so a clock difference of less
        // than a day does not make the certificate not yet valid.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.valueOf(SERIAL.incrementAndGet()), new Date(now.getTime() - DAY), new Date(now.getTime() + DAY), subject, subjectKey);
        if (ca) {
            // CA certificates get a critical basic constraints extension with the CA flag set;
            // end-entity certificates get no extension.
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        }
        return new JcaX509CertificateConverter().getCertificate(builder.build(signer(issuerKey)));
    }

    public static X509Certificate selfSigned(String subject, KeyPair keys) throws Exception {
        // The issuer name equals the subject, the subject's own key signs, and the certificate is
        // always marked as CA.
        return certificate(new X500Name(subject), keys.getPublic(), subject, keys.getPrivate(), true);
    }

    /** Список отзыва центра ca, отзывающий данные сертификаты. */
    public static File crl(Path file, X509Certificate ca, PrivateKey caKey, X509Certificate... revoked) throws Exception {
        Date now = new Date();
        // The issuer comes from the CA certificate and thisUpdate is yesterday; nextUpdate is
        // tomorrow.
        X509v2CRLBuilder builder = new JcaX509v2CRLBuilder(ca, new Date(now.getTime() - DAY));
        builder.setNextUpdate(new Date(now.getTime() + DAY));
        for (X509Certificate cert : revoked) {
            // Each revoked certificate is listed by serial number, with yesterday as the
            // revocation date and keyCompromise as the reason; with no certificates given, the
            // list is empty.
            builder.addCRLEntry(cert.getSerialNumber(), new Date(now.getTime() - DAY), CRLReason.keyCompromise);
        }
        Files.write(file, builder.build(signer(caKey)).getEncoded());
        return file.toFile();
    }

    /** Контейнер в хранилище стенд-ина: ключ с самоподписанным сертификатом под алиасом и паролем. */
    public static KeyStore.PrivateKeyEntry container(String alias, String password) throws Exception {
        KeyPair keys = keyPair();
        X509Certificate[] chain = {selfSigned("CN=" + alias, keys)};
        KeyStore store = KeyStore.getInstance("HDImageStore");
        // The keystore is loaded and stored with a null stream and a null password, so no location
        // for the entry is given here.
        store.load(null, null);
        store.setKeyEntry(alias, keys.getPrivate(), password.toCharArray(), chain);
        store.store(null, null);
        // Returns the same key and one-element chain that were stored, so tests can compare
        // against them.
        return new KeyStore.PrivateKeyEntry(keys.getPrivate(), chain);
    }

    /** Хранилище доверенных сертификатов PKCS12 с сертификатом под алиасом ca. */
    public static void trustStore(Path file, String password, X509Certificate cert) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        // A single trusted certificate under the fixed alias ca.
        store.setCertificateEntry("ca", cert);
        // try-with-resources closes the file even when store throws.
        try (OutputStream out = Files.newOutputStream(file)) {
            store.store(out, password.toCharArray());
        }
    }

    private static ContentSigner signer(PrivateKey key) throws Exception {
        // Signs with the GOST R 34.10-2012 256-bit signature algorithm, so the key passed in must
        // be a 256-bit GOST key.
        return new JcaContentSignerBuilder("GOST3411WITHECGOST3410-2012-256").build(key);
    }
}
