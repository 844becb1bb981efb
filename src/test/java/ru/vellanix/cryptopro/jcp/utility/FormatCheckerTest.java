/*
 * Drives FormatChecker.checkXmlEncryptionFormat with SOAP bodies built from small string pieces:
 * data wraps content in EncryptedData, key wraps it in KeyInfo/EncryptedKey, and CERT and CIPHER
 * are a non-empty certificate and a CipherData with one CipherValue. One valid layout passes; each
 * broken body must fail with the matching CryptoErrors value, and the CryptoException message must
 * equal that value's message.
 */
package ru.vellanix.cryptopro.jcp.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ru.vellanix.crypto.util.utility.SOAPUtility;
import ru.vellanix.cryptopro.jcp.crypt.CryptoErrors;
import ru.vellanix.cryptopro.jcp.crypt.CryptoException;

class FormatCheckerTest {

    /**
     * The text is not a full certificate, yet the valid case passes, so the check tested here
     * looks only at presence and emptiness.
     */
    private static final String CERT = "<ds:X509Certificate>MIIB</ds:X509Certificate>";
    private static final String CIPHER = "<xenc:CipherData><xenc:CipherValue>AAAA</xenc:CipherValue></xenc:CipherData>";

    private static String key(String content) {
        return "<ds:KeyInfo><xenc:EncryptedKey>" + content + "</xenc:EncryptedKey></ds:KeyInfo>";
    }

    private static String data(String content) {
        return "<xenc:EncryptedData>" + content + "</xenc:EncryptedData>";
    }

    private static String check(String body) throws Exception {
        // Both prefixes are declared on the Envelope so the fragments can use xenc and ds without
        // declaring them.
        String message = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xenc=\"http://www.w3.org/2001/04/xmlenc#\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\">"
                + "<soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
        // Returns the local name of the checked document's root, so a passing body yields
        // "EncryptedData".
        return FormatChecker.checkXmlEncryptionFormat(SOAPUtility.getSoapMessageFromString(message)).getDocumentElement().getLocalName();
    }

    @Test
    void acceptsTheFormatAndRejectsEachBrokenRule() throws Exception {
        // Valid layout: EncryptedData holds one KeyInfo/EncryptedKey with one certificate and one
        // CipherData, followed by its own CipherData.
        String valid = data(key(CERT + CIPHER) + CIPHER);
        assertEquals("EncryptedData", check(valid));

        // LinkedHashMap runs the cases in insertion order; the keys must stay distinct, or a later
        // case would replace an earlier one.
        Map<String, CryptoErrors> broken = new LinkedHashMap<>();
        // An empty body gives missing EncryptedData, and two valid blocks give too many.
        broken.put("", CryptoErrors.TAG_ENCRYPTED_DATA_MISSING);
        broken.put(valid + valid, CryptoErrors.TAG_ENCRYPTED_DATA_TO_MANY);
        broken.put(data(CERT + CIPHER), CryptoErrors.TAG_ENCRYPTEDKEY_MISSING);
        broken.put(data(key(CERT + CIPHER) + key(CIPHER) + CIPHER), CryptoErrors.TAG_ENCRYPTEDKEY_TO_MANY);
        broken.put(data(key(CIPHER) + CIPHER), CryptoErrors.TAG_X509CERTIFICATE_MISSING);
        broken.put(data(key(CERT + CERT + CIPHER) + CIPHER), CryptoErrors.TAG_X509CERTIFICATE_TO_MANY);
        broken.put(data(key("<ds:X509Certificate/>" + CIPHER) + CIPHER), CryptoErrors.TAG_X509CERTIFICATE_EMPTY);
        broken.put(data(key(CERT) + CIPHER), CryptoErrors.TAG_CIPHERDATA_MISSING);
        broken.put(data(key(CERT + CIPHER + CIPHER) + CIPHER), CryptoErrors.TAG_CIPHERDATA_TO_MANY);
        // These three check the CipherValue inside the key's CipherData: none, two, or one that is
        // empty.
        broken.put(data(key(CERT + "<xenc:CipherData/>") + CIPHER), CryptoErrors.TAG_CIPHERVALUE_MISSING);
        broken.put(data(key(CERT + "<xenc:CipherData><xenc:CipherValue>A</xenc:CipherValue><xenc:CipherValue>A</xenc:CipherValue></xenc:CipherData>") + CIPHER),
                CryptoErrors.TAG_CIPHERVALUE_TO_MANY);
        broken.put(data(key(CERT + "<xenc:CipherData><xenc:CipherValue/></xenc:CipherData>") + CIPHER), CryptoErrors.TAG_CIPHERVALUE_EMPTY);
        // Собственный CipherData элемента EncryptedData
        broken.put(data(key(CERT + CIPHER)), CryptoErrors.TAG_CIPHERDATA_MISSING);
        // The outer CipherData may not be repeated and its CipherValue may not be empty, as for
        // the key.
        broken.put(data(key(CERT + CIPHER) + CIPHER + CIPHER), CryptoErrors.TAG_CIPHERDATA_TO_MANY);
        broken.put(data(key(CERT + CIPHER) + "<xenc:CipherData><xenc:CipherValue/></xenc:CipherData>"), CryptoErrors.TAG_CIPHERVALUE_EMPTY);

        for (Map.Entry<String, CryptoErrors> rule : broken.entrySet()) {
            // The CryptoErrors name is passed as the assertion message so a failure names the
            // broken case.
            CryptoException error = assertThrows(CryptoException.class, () -> check(rule.getKey()), rule.getValue().name());
            assertEquals(rule.getValue().getMessage(), error.getMessage(), rule.getValue().name());
        }
    }
}
