/*
 * Tests EncryptionManager end to end: a message is encrypted for a recipient container's
 * certificate, checked for absent plaintext and for the encryption format, then decrypted with
 * that container's serial and password. The other two tests write a sender certificate into a bare
 * KeyInfo document and into a SOAP document that already holds a signature, and read it back. The
 * first test calls TestPki.useStore with the @TempDir folder before any container is made.
 */
package ru.vellanix.cryptopro.jcp.crypt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.SOAPMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import ru.vellanix.crypto.util.utility.SOAPUtility;
import ru.vellanix.cryptopro.jcp.TestPki;
import ru.vellanix.cryptopro.jcp.utility.FormatChecker;

class EncryptionManagerTest {

    /**
     * The Body holds Cyrillic text so the test can check that no plaintext survives encryption and
     * that non-ASCII text comes back intact after decryption.
     */
    private static final String MESSAGE = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
            + "<soapenv:Header/><soapenv:Body><m:text xmlns:m=\"urn:test\">Привет, мир</m:text></soapenv:Body></soapenv:Envelope>";

    /**
     * JUnit injects a new empty folder for each test method and deletes it afterwards.
     */
    @TempDir
    Path dir;

    @Test
    void decryptsWhatItEncryptsWithTheSenderCertificate() throws Exception {
        TestPki.useStore(dir);
        KeyStore.PrivateKeyEntry recipient = TestPki.container("recipient", "recipient-password");
        X509Certificate recipientCert = (X509Certificate) recipient.getCertificate();
        X509Certificate senderCert = TestPki.selfSigned("CN=Sender", TestPki.keyPair());
        // The serial is passed to decryptMessage in decimal form (BigInteger.toString); a
        // non-matching serial such as "1" must fail below.
        String serial = recipientCert.getSerialNumber().toString();

        // Both certificates go in as Base64 of their DER encoding; the sender certificate is the
        // one later read back from the decrypted message.
        String encrypted = new EncryptionManager(senderCert).encryptMessage(MESSAGE,
                Base64.getEncoder().encodeToString(recipientCert.getEncoded()), Base64.getEncoder().encodeToString(senderCert.getEncoded()));
        // Only one word of the plaintext is looked for, so this proves the text is not left
        // readable, not how it was encrypted.
        assertTrue(!encrypted.contains("Привет"));
        SOAPMessage encryptedMessage = SOAPUtility.getSoapMessageFromString(encrypted);
        // The Body's first child must be the EncryptedData element itself; a whitespace text node
        // before it would have a null local name and fail.
        assertEquals("EncryptedData", encryptedMessage.getSOAPBody().getFirstChild().getLocalName());
        assertEquals("EncryptedData", FormatChecker.checkXmlEncryptionFormat(encryptedMessage).getDocumentElement().getLocalName());

        // A manager built from an empty string must still decrypt, since the key is chosen by the
        // serial and password given to decryptMessage.
        EncryptionManager manager = new EncryptionManager("");
        String decrypted = manager.decryptMessage(encrypted, serial, "recipient-password");
        SOAPMessage decryptedMessage = SOAPUtility.getSoapMessageFromString(decrypted);
        assertEquals("Привет, мир", decryptedMessage.getSOAPBody().getTextContent());
        // The decrypted message must still carry the sender certificate, equal to the one given at
        // encryption.
        assertEquals(senderCert, manager.getCertFromMessage(decryptedMessage.getSOAPPart()));

        // A wrong password must surface as CryptoException caused by CryptoContainerException; a
        // wrong serial only has to give CryptoException.
        CryptoException wrongPassword = assertThrows(CryptoException.class, () -> manager.decryptMessage(encrypted, serial, "wrong"));
        assertTrue(wrongPassword.getCause() instanceof CryptoContainerException);
        assertThrows(CryptoException.class, () -> manager.decryptMessage(encrypted, "1", "recipient-password"));
    }

    @Test
    void setMessageCertWritesTheCertificateIntoTheDocument() throws Exception {
        X509Certificate cert = TestPki.selfSigned("CN=Signer", TestPki.keyPair());
        // A bare KeyInfo with an empty X509Certificate element is the slot setMessageCert is
        // expected to fill.
        Document doc = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
                "<ds:KeyInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><ds:X509Data><ds:X509Certificate/></ds:X509Data></ds:KeyInfo>")));
        EncryptionManager manager = new EncryptionManager(cert);

        SOAPMessage message = manager.setMessageCert(doc);

        assertEquals(cert, manager.getCertFromMessage(message.getSOAPPart()));
    }

    @Test
    void setMessageCertToDocKeepsTheSignatureCertificate() throws Exception {
        X509Certificate sender = TestPki.selfSigned("CN=Sender", TestPki.keyPair());
        // The header already holds a Signature certificate with placeholder text "SIGNER", which
        // the test checks is left untouched.
        SOAPMessage message = SOAPUtility.getSoapMessageFromString("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soapenv:Header><ds:Signature xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><ds:KeyInfo><ds:X509Data>"
                + "<ds:X509Certificate>SIGNER</ds:X509Certificate></ds:X509Data></ds:KeyInfo></ds:Signature></soapenv:Header>"
                + "<soapenv:Body/></soapenv:Envelope>");
        Document doc = message.getSOAPPart().getEnvelope().getOwnerDocument();

        new EncryptionManager(sender).setMessageCertToDoc(doc, sender);

        NodeList certs = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "X509Certificate");
        // Two X509Certificate elements are expected in document order: the signature's first, then
        // the one setMessageCertToDoc adds.
        assertEquals(2, certs.getLength());
        assertEquals("SIGNER", certs.item(0).getTextContent());
        // The MIME decoder tolerates line breaks in the Base64, and the decoded bytes must equal
        // the sender's DER encoding.
        assertArrayEquals(sender.getEncoded(), Base64.getMimeDecoder().decode(certs.item(1).getTextContent()));
    }
}
