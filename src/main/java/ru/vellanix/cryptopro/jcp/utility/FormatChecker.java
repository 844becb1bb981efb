/*
 * Checks that a SOAP message carries one well-formed XML Encryption payload and returns it as a
 * standalone DOM document. checkXmlEncryptionFormat finds the single xmlenc EncryptedData,
 * deep-copies it into a fresh document, then walks down through EncryptedKey, X509Certificate,
 * CipherData and CipherValue, requiring each to occur exactly once and the value-bearing ones to
 * be non-empty. Each violation throws a CryptoException carrying the matching CryptoErrors
 * message, and a SOAPException raised while reading the envelope is wrapped the same way.
 */
package ru.vellanix.cryptopro.jcp.utility;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.vellanix.crypto.util.utility.SOAPUtility;
import ru.vellanix.cryptopro.jcp.crypt.CryptoErrors;
import ru.vellanix.cryptopro.jcp.crypt.CryptoException;

public class FormatChecker {

    private static final Logger LOGGER = LoggerFactory.getLogger(FormatChecker.class);

    public static Document checkXmlEncryptionFormat(SOAPMessage message) throws CryptoException {

        Document targetDocument = SOAPUtility.newDocument();

        try {

            Document messageDocument = message.getSOAPPart().getEnvelope().getOwnerDocument();

            /* Xmlenc#EncryptedData */
            NodeList encryptedDataElement = messageDocument.getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#", "EncryptedData");
            // The search covers the whole envelope document, so an EncryptedData in header or body
            // counts; both zero and two or more are rejected.
            if (encryptedDataElement.getLength() < 1) {
                throw new CryptoException(CryptoErrors.TAG_ENCRYPTED_DATA_MISSING.getMessage());
            }

            if (encryptedDataElement.getLength() > 1) {
                throw new CryptoException(CryptoErrors.TAG_ENCRYPTED_DATA_TO_MANY.getMessage());
            }

            Node encryptedData = encryptedDataElement.item(0);
            // importNode with deep set to true copies the element and its whole subtree into
            // targetDocument without touching the message, and the copy becomes the root of the
            // new document.
            Node copiedNode = targetDocument.importNode(encryptedData, true);
            targetDocument.appendChild(copiedNode);

            /* Xmlenc#EncryptedKey */
            NodeList encryptedKeyElement = ((Element) encryptedDataElement.item(0))
                    .getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#", "EncryptedKey");


            // getElementsByTagNameNS searches all descendants, not only children, so an
            // EncryptedKey nested at any depth under EncryptedData is counted.
            if (encryptedKeyElement.getLength() < 1) {
                throw new CryptoException(CryptoErrors.TAG_ENCRYPTEDKEY_MISSING.getMessage());
            }

            if (encryptedKeyElement.getLength() > 1) {
                throw new CryptoException(CryptoErrors.TAG_ENCRYPTEDKEY_TO_MANY.getMessage());
            }
            /* Xmldsig#X509Certificate */

            NodeList x509CertificateNode = ((Element) encryptedDataElement.item(0))
                    .getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "X509Certificate");

            if (x509CertificateNode.getLength() < 1) {
                throw new CryptoException(CryptoErrors.TAG_X509CERTIFICATE_MISSING.getMessage());
            }

            if (x509CertificateNode.getLength() > 1) {
                throw new CryptoException(CryptoErrors.TAG_X509CERTIFICATE_TO_MANY.getMessage());
            }

            // Only null or zero-length text is refused; certificate text made of whitespace alone
            // passes.
            if (x509CertificateNode.item(0).getTextContent() == null
                    || x509CertificateNode.item(0).getTextContent().isEmpty()) {
                throw new CryptoException(CryptoErrors.TAG_X509CERTIFICATE_EMPTY.getMessage());
            }

            //Xmlenc#CipherData
            NodeList cipherDataNode = ((Element) encryptedKeyElement.item(0))
                    .getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#", "CipherData");

            // This CipherData is the one inside EncryptedKey, which holds the encrypted key value.
            if (cipherDataNode.getLength() < 1) {
                throw new CryptoException(CryptoErrors.TAG_CIPHERDATA_MISSING.getMessage());
            }

            if (cipherDataNode.getLength() > 1) {
                throw new CryptoException(CryptoErrors.TAG_CIPHERDATA_TO_MANY.getMessage());
            }

//            Xmlenc#CipherValue
            NodeList cipherValueNode = ((Element) cipherDataNode.item(0))
                    .getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#", "CipherValue");

            if (cipherValueNode.getLength() < 1) {
                throw new CryptoException(CryptoErrors.TAG_CIPHERVALUE_MISSING.getMessage());
            }

            if (cipherValueNode.getLength() > 1) {
                throw new CryptoException(CryptoErrors.TAG_CIPHERVALUE_TO_MANY.getMessage());
            }

            if (cipherValueNode.item(0).getTextContent() == null
                    || cipherValueNode.item(0).getTextContent().isEmpty()) {
                throw new CryptoException(CryptoErrors.TAG_CIPHERVALUE_EMPTY.getMessage());
            }


            //Xmlenc#CipherData

            Node cipherDataElem = null;
            // The data's own CipherData is found by scanning direct children only, because a
            // descendant search from EncryptedData would also find the CipherData inside
            // EncryptedKey and count two.
            NodeList encryptedDataChild = encryptedDataElement.item(0).getChildNodes();
            for (int i = 0; i < encryptedDataChild.getLength(); i++){
                LOGGER.info(encryptedDataChild.item(i).getNodeName());
                // Matching on a node name that contains "CipherData" accepts any namespace prefix,
                // e.g. "xenc:CipherData", but does not check the namespace URI.
                if (encryptedDataChild.item(i).getNodeName().contains("CipherData")){
                    LOGGER.info("CipherData");
                    // A second matching child means CipherData appears twice at this level.
                    if (cipherDataElem != null){
                        throw new CryptoException(CryptoErrors.TAG_CIPHERDATA_TO_MANY.getMessage());
                    }
                    else {
                        cipherDataElem = encryptedDataChild.item(i);
                    }
                }

            }
            if (cipherDataElem == null){
                throw new CryptoException(CryptoErrors.TAG_CIPHERDATA_MISSING.getMessage());
            }

            //Xmlenc#CipherValue
            cipherValueNode = ((Element) cipherDataElem)
                    .getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#", "CipherValue");

            // The count and emptiness rules used for the key's CipherValue now apply to the
            // CipherValue of the encrypted content itself.
            if (cipherValueNode.getLength() < 1) {
                throw new CryptoException(CryptoErrors.TAG_CIPHERVALUE_MISSING.getMessage());
            }

            if (cipherValueNode.getLength() > 1) {
                throw new CryptoException(CryptoErrors.TAG_CIPHERVALUE_TO_MANY.getMessage());
            }

            if (cipherValueNode.item(0).getTextContent() == null
                    || cipherValueNode.item(0).getTextContent().isEmpty()) {
                throw new CryptoException(CryptoErrors.TAG_CIPHERVALUE_EMPTY.getMessage());
            }




            LOGGER.info("format ok");

            // Reached only when every check has passed; the returned document holds just the
            // copied EncryptedData subtree.
            return targetDocument;
        } catch (SOAPException e) {
            throw new CryptoException(e);
        }

    }
}
