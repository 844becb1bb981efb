/*
 * Encrypts a whole DOM document under a random GOST 28147-89 session key and packs the result as
 * XML Encryption markup, then reverses it with the recipient's private key. encrypt serializes and
 * encrypts the document, wraps the session key with a key from VKO agreement between a fresh
 * ephemeral key pair and the certificate's key, and stores the ASN.1 key transport and the
 * IV-prefixed ciphertext as Base64 in CipherValue elements. decrypt reads the same structure back,
 * rebuilds the ephemeral public key, derives the same agreement key, unwraps the session key and
 * parses the decrypted bytes. keyWrapCipher serves both directions, so the S-box, UKM and
 * algorithms must match on both sides.
 */
package ru.vellanix.cryptopro.jcp.crypt;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.cryptopro.Gost2814789EncryptedKey;
import org.bouncycastle.asn1.cryptopro.GostR3410KeyTransport;
import org.bouncycastle.asn1.cryptopro.GostR3410TransportParameters;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jcajce.spec.GOST28147WrapParameterSpec;
import org.bouncycastle.jcajce.spec.UserKeyingMaterialSpec;
import org.bouncycastle.jce.spec.GOST28147ParameterSpec;
import org.opensaml.xml.util.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import ru.vellanix.crypto.util.utility.SOAPUtility;

/**
 * Шифрование XML-документа по ГОСТ 28147-89 на сертификат получателя (ГОСТ Р 34.10-2012)
 * и его расшифровка в формате XML Encryption.
 */
public class CryptXML {

    /**
     * Namespaces of XML Encryption, XML Signature and the reserved xmlns namespace; the last one
     * is needed to declare prefixes through setAttributeNS.
     */
    private static final String XENC_NS = "http://www.w3.org/2001/04/xmlenc#";
    private static final String DS_NS = "http://www.w3.org/2000/09/xmldsig#";
    private static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";

    /**
     * Набор параметров ГОСТ 28147-89 CryptoPro-A для шифрования данных и ключа, и его таблица замен.
     */
    private static final ASN1ObjectIdentifier PARAM_SET = CryptoProObjectIdentifiers.id_Gost28147_89_CryptoPro_A_ParamSet;
    /**
     * The S-box is used for the data cipher and for the key wrap parameters; encrypt and decrypt
     * must use the same one.
     */
    private static final String SBOX = "E-A";
    private static final String KEY_ALG = "GOST28147";
    private static final String AGREEMENT_ALG = "ECGOST3410-2012-256";
    /**
     * Length in bytes of the random user keying material, which feeds both the agreement and the
     * key wrap.
     */
    private static final int UKM_LENGTH = 8;
    /**
     * The wrap output is split at this offset: the first 32 bytes are the encrypted key and any
     * bytes after them are the MAC, so a 36-byte result gives 32 key bytes and a 4-byte MAC.
     */
    private static final int ENCRYPTED_KEY_LENGTH = 32;

    /**
     * Шифрует документ целиком на сеансовом ключе, сеансовый ключ передаётся получателю
     * по схеме GostR3410-KeyTransport.
     *
     * @param doc       исходный документ
     * @param recipient сертификат получателя
     * @return документ с элементом EncryptedData
     */
    public Document encrypt(Document doc, X509Certificate recipient) throws GeneralSecurityException, IOException, TransformerException {
        SecureRandom random = new SecureRandom();
        SecretKey sessionKey = KeyGenerator.getInstance(KEY_ALG).generateKey();
        // A fresh random IV for each call; it is stored in front of the ciphertext so that decrypt
        // can read it back.
        byte[] iv = new byte[EncryptionManager.RND_LENGTH];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(EncryptionManager.CIPHER_ALG);
        cipher.init(Cipher.ENCRYPT_MODE, sessionKey, new GOST28147ParameterSpec(SBOX, iv));
        // The whole document is serialized to UTF-8 bytes and encrypted in a single doFinal call.
        byte[] data = cipher.doFinal(SOAPUtility.getByteValue(doc));

        // Эфемерная ключевая пара на параметрах ключа получателя
        PublicKey recipientKey = recipient.getPublicKey();
        // The generator takes the algorithm and curve parameters of the recipient's key, so the
        // agreement runs on the same curve; the cast requires the certificate to hold an EC public
        // key.
        KeyPairGenerator generator = KeyPairGenerator.getInstance(recipientKey.getAlgorithm());
        generator.initialize(((ECPublicKey) recipientKey).getParams(), random);
        KeyPair ephemeral = generator.generateKeyPair();
        byte[] ukm = new byte[UKM_LENGTH];
        // The UKM is random for each message and is sent in the transport parameters, because
        // decrypt needs it for both the agreement and the unwrap.
        random.nextBytes(ukm);
        // Wraps with the agreement key of the ephemeral private key and the recipient's public
        // key; decrypt derives the same key from the recipient's private key and the ephemeral
        // public key.
        byte[] wrapped = keyWrapCipher(Cipher.WRAP_MODE, ephemeral.getPrivate(), recipientKey, ukm).wrap(sessionKey);
        // The ephemeral public key is embedded as SubjectPublicKeyInfo so the recipient can
        // rebuild it, next to the parameter set and the UKM.
        GostR3410KeyTransport transport = new GostR3410KeyTransport(
                new Gost2814789EncryptedKey(Arrays.copyOf(wrapped, ENCRYPTED_KEY_LENGTH),
                        Arrays.copyOfRange(wrapped, ENCRYPTED_KEY_LENGTH, wrapped.length)),
                new GostR3410TransportParameters(PARAM_SET,
                        SubjectPublicKeyInfo.getInstance(ephemeral.getPublic().getEncoded()), ukm));

        Document result = SOAPUtility.newDocument();
        Element encryptedData = result.createElementNS(XENC_NS, "xenc:EncryptedData");
        // The prefixes are declared as explicit xmlns attributes on the root, so the serialized
        // output binds xenc and ds once for all descendants.
        encryptedData.setAttributeNS(XMLNS_NS, "xmlns:xenc", XENC_NS);
        encryptedData.setAttributeNS(XMLNS_NS, "xmlns:ds", DS_NS);
        result.appendChild(encryptedData);
        // KeyInfo is appended before CipherData, in the order XML Encryption uses; EncryptedKey
        // nests its own CipherData, which cipherValue does not pick up when reading the root.
        Element encryptedKey = append(append(encryptedData, DS_NS, "ds:KeyInfo"), XENC_NS, "xenc:EncryptedKey");
        // The recipient certificate goes into the key info as Base64 of its DER encoding.
        append(append(append(encryptedKey, DS_NS, "ds:KeyInfo"), DS_NS, "ds:X509Data"), DS_NS, "ds:X509Certificate")
                .setTextContent(Base64.encodeBytes(recipient.getEncoded()));
        append(append(encryptedKey, XENC_NS, "xenc:CipherData"), XENC_NS, "xenc:CipherValue")
                .setTextContent(Base64.encodeBytes(transport.getEncoded()));
        // CipherValue holds the IV followed by the ciphertext: copyOf grows the IV array to the
        // total length and arraycopy fills the tail, so for an IV of n bytes the data starts at
        // offset n.
        byte[] value = Arrays.copyOf(iv, iv.length + data.length);
        System.arraycopy(data, 0, value, iv.length, data.length);
        append(append(encryptedData, XENC_NS, "xenc:CipherData"), XENC_NS, "xenc:CipherValue")
                .setTextContent(Base64.encodeBytes(value));
        return result;
    }

    /**
     * Расшифровывает документ с элементом EncryptedData закрытым ключом получателя.
     *
     * @param encryptedData документ с элементом EncryptedData
     * @param key           закрытый ключ получателя
     * @return исходный документ
     */
    public Document decrypt(Document encryptedData, PrivateKey key) throws GeneralSecurityException, IOException, ParserConfigurationException, SAXException {
        Element root = encryptedData.getDocumentElement();
        // Takes the first EncryptedKey in document order; the document must contain at least one,
        // otherwise item(0) returns null.
        Element encryptedKey = (Element) root.getElementsByTagNameNS(XENC_NS, "EncryptedKey").item(0);
        // The CipherValue of the EncryptedKey holds the DER key transport that encrypt wrote.
        GostR3410KeyTransport transport = GostR3410KeyTransport.getInstance(cipherValue(encryptedKey));
        GostR3410TransportParameters parameters = transport.getTransportParameters();
        // A key factory for the private key's algorithm turns the ephemeral SubjectPublicKeyInfo
        // back into a public key.
        PublicKey ephemeral = KeyFactory.getInstance(key.getAlgorithm())
                .generatePublic(new X509EncodedKeySpec(parameters.getEphemeralPublicKey().getEncoded()));
        Gost2814789EncryptedKey sessionEncryptedKey = transport.getSessionEncryptedKey();
        // Rebuilds the wrap input as the encrypted key followed by the MAC, the inverse of the
        // split in encrypt: copyOf sizes the array to 32 plus the MAC length, then arraycopy puts
        // the MAC at offset 32.
        byte[] wrapped = Arrays.copyOf(sessionEncryptedKey.getEncryptedKey(), ENCRYPTED_KEY_LENGTH + sessionEncryptedKey.getMacKey().length);
        System.arraycopy(sessionEncryptedKey.getMacKey(), 0, wrapped, ENCRYPTED_KEY_LENGTH, sessionEncryptedKey.getMacKey().length);
        // This is the same agreement as in encrypt with the roles swapped: the recipient's private
        // key, the ephemeral public key and the UKM that was sent.
        Key sessionKey = keyWrapCipher(Cipher.UNWRAP_MODE, key, ephemeral, parameters.getUkm())
                .unwrap(wrapped, KEY_ALG, Cipher.SECRET_KEY);

        // Reads the root's own CipherData and not the one inside EncryptedKey, because cipherValue
        // looks only at direct children.
        byte[] value = cipherValue(root);
        Cipher cipher = Cipher.getInstance(EncryptionManager.CIPHER_ALG);
        cipher.init(Cipher.DECRYPT_MODE, sessionKey,
                new GOST28147ParameterSpec(SBOX, Arrays.copyOf(value, EncryptionManager.RND_LENGTH)));
        byte[] data = cipher.doFinal(value, EncryptionManager.RND_LENGTH, value.length - EncryptionManager.RND_LENGTH);

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Parsing is namespace-aware, so the restored document keeps the namespace URIs that
        // encrypt serialized.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(data));
    }

    /**
     * Ключ согласования VKO на ключах сторон и UKM, на котором сеансовый ключ
     * зашифровывается по алгоритму CryptoPro KeyWrap.
     */
    private static Cipher keyWrapCipher(int mode, PrivateKey privateKey, PublicKey publicKey, byte[] ukm) throws GeneralSecurityException {
        KeyAgreement agreement = KeyAgreement.getInstance(AGREEMENT_ALG);
        // The UKM goes into the agreement as user keying material and again into the wrap
        // parameters; both sides must pass the same bytes.
        agreement.init(privateKey, new UserKeyingMaterialSpec(ukm));
        agreement.doPhase(publicKey, true);
        // The wrap cipher is looked up by the OID of the key wrap algorithm.
        Cipher cipher = Cipher.getInstance(CryptoProObjectIdentifiers.id_Gost28147_89_CryptoPro_KeyWrap.getId());
        // The agreement secret becomes the GOST 28147 key-encryption key; mode chooses between
        // wrap and unwrap.
        cipher.init(mode, new SecretKeySpec(agreement.generateSecret(), KEY_ALG), new GOST28147WrapParameterSpec(SBOX, ukm));
        return cipher;
    }

    /**
     * Creates a namespaced child in the parent's document, appends it as the last child and
     * returns it, so calls can be nested to build a path.
     */
    private static Element append(Element parent, String namespace, String name) {
        Element child = parent.getOwnerDocument().createElementNS(namespace, name);
        parent.appendChild(child);
        return child;
    }

    /**
     * Значение CipherData/CipherValue, непосредственно вложенного в элемент.
     */
    private static byte[] cipherValue(Element parent) {
        // Scans only direct children, so a nested CipherData such as the one under EncryptedKey is
        // skipped.
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (XENC_NS.equals(node.getNamespaceURI()) && "CipherData".equals(node.getLocalName())) {
                // Within the matched CipherData, the first CipherValue descendant is decoded from
                // Base64.
                return Base64.decode(((Element) node).getElementsByTagNameNS(XENC_NS, "CipherValue").item(0).getTextContent());
            }
        }
        // Null when the element has no direct CipherData child.
        return null;
    }
}
