/*
 * Runs an encryption round trip. It writes a recipient container to a temporary HDImageStore
 * folder, encrypts a SOAP message with EncryptionManager for the recipient's certificate, decrypts
 * it by certificate serial number and container password, and prints the plaintext and the subject
 * fields that CertificateUtil parses.
 */
package ru.vellanix.cryptopro.jcp;

import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.bouncycastle.asn1.x500.X500Name;

import ru.vellanix.crypto.util.des.checkresult._1_0.DESCheckResult;
import ru.vellanix.cryptopro.jcp.crypt.EncryptionManager;
import ru.vellanix.cryptopro.jcp.utility.CertificateUtil;

/**
 * Пример: контейнер ГОСТ в хранилище стенд-ина, шифрование SOAP-сообщения на его сертификат,
 * расшифровка по серийному номеру и паролю, сведения о владельце сертификата.
 */
public final class EncryptionExample {

    public static void main(String[] args) throws Exception {
        // Часть хоста: контейнер получателя во временной папке хранилища HDImageStore
        TestPki.useStore(Files.createTempDirectory("hdimage"));
        KeyPair keys = TestPki.keyPair();
        X509Certificate recipient = TestPki.certificate(new X500Name("CN=Иванов Иван, SURNAME=Иванов, GIVENNAME=Иван, O=Организация, L=Москва, C=RU"),
                keys.getPublic(), "CN=Тестовый УЦ", TestPki.keyPair().getPrivate(), false);
        KeyStore store = KeyStore.getInstance("HDImageStore");
        store.load(null, null);
        // Stored under alias recipient with password recipient-password; decryptMessage later
        // finds it by serial number, not by alias.
        store.setKeyEntry("recipient", keys.getPrivate(), "recipient-password".toCharArray(), new X509Certificate[]{recipient});
        store.store(null, null);
        // The sender is a separate self-signed certificate, given both to the manager and, as
        // Base64, to encryptMessage.
        X509Certificate sender = TestPki.selfSigned("CN=Отправитель", TestPki.keyPair());

        String message = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Header/>"
                + "<soapenv:Body><m:text xmlns:m=\"urn:example\">Привет, мир</m:text></soapenv:Body></soapenv:Envelope>";
        // Both certificates are passed as Base64 of their DER encoding.
        String encrypted = new EncryptionManager(sender).encryptMessage(message,
                Base64.getEncoder().encodeToString(recipient.getEncoded()), Base64.getEncoder().encodeToString(sender.getEncoded()));
        String decrypted = new EncryptionManager("").decryptMessage(encrypted, recipient.getSerialNumber().toString(), "recipient-password");
        System.out.println("Расшифрованное сообщение:\n" + decrypted);

        DESCheckResult.Des.SubjectDetails details = CertificateUtil.parseCertificateSubjectDN(recipient);
        System.out.println("Владелец сертификата: CN=" + details.getCn() + "; фамилия=" + details.getSn() + "; имя=" + details.getGn()
                + "; организация=" + details.getOrganization() + "; город=" + details.getCity() + "; страна=" + details.getCountry());
    }
}
