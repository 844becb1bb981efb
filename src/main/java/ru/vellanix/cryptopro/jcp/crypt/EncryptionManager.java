package ru.vellanix.cryptopro.jcp.crypt;

import com.sun.xml.messaging.saaj.soap.SOAPDocument;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.opensaml.xml.util.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.vellanix.crypto.util.utility.SOAPUtility;
import ru.vellanix.cryptopro.jcp.CryptoContainer;
import ru.vellanix.cryptopro.jcp.utility.FormatChecker;

/**
 * <p>Класс, реализущий шифрование, дешифрование и работу с сертификатами.</p>
 */
public class EncryptionManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(EncryptionManager.class);
    /**
     * <code>RND_LENGTH</code>
     * Константа, определяющая длину iv вектора для алгоритма ГОСТ 28147-89 в режиме CFB.
     */
    static final int RND_LENGTH = 8;

    /**
     * <code>CIPHER_ALG</code>
     * Конфигурационные данные, задающие выбранный алгоритм шифрования.
     */
    static final String CIPHER_ALG = "GOST28147/CFB/NoPadding";

    /**
     * <code>privateKey</code>
     * Частный ключ пользователя.
     */
    private final PrivateKey privateKey;
    /**
     * <code>privateCert</code>
     * Сертификат, используемый для формирования подписи.
     */
    private final X509Certificate privateCert;

    private CryptoContainer cryptoContainer;

    /**
     * Конструктор класса EncryptionManager, реализующий подключение
     * к контейнеру и получение ключа шифрования, соответствующего
     * серийному номеру сертификата из файла конфигурации.
     * @throws ru.vellanix.cryptopro.jcp.crypt.CryptoContainerException
     * @throws java.security.KeyStoreException
     * @throws java.security.UnrecoverableKeyException
     */
    public EncryptionManager() throws CryptoContainerException, KeyStoreException, UnrecoverableKeyException {
        // Both key and certificate are read from the container at construction; later changes in
        // the container are not seen by this instance.
        this.cryptoContainer = CryptoContainer.getInstance();
        this.privateKey = cryptoContainer.getPrivateKey();
        this.privateCert = cryptoContainer.getCertificate();
    }

    /**
     * Конструктор класса EncryptionManager, реализующий
     * подключение к контейнеру, используя параметры контейнера,
     * переданные конструктору.
     * @param properties объект, содержащий параметры каталога,
     * имя контейнера и пароль.
     * @throws ru.vellanix.cryptopro.jcp.crypt.CryptoContainerException
     * @throws java.security.KeyStoreException
     * @throws java.security.UnrecoverableKeyException
     */
    public EncryptionManager(Properties properties) throws CryptoContainerException, KeyStoreException,
            UnrecoverableKeyException {
        this.cryptoContainer = CryptoContainer.getInstance(properties);
        this.privateKey = cryptoContainer.getPrivateKey();
        this.privateCert = cryptoContainer.getCertificate();
    }

    /**
     * Конструктор класса EncryptionManager, использующийся в
     * случае, если мы не работаем с приватным ключом.
     * @throws ru.vellanix.cryptopro.jcp.crypt.CryptoContainerException
     * @throws java.security.KeyStoreException
     * @throws java.security.UnrecoverableKeyException
     */
    public EncryptionManager(String init) throws CryptoContainerException, KeyStoreException, UnrecoverableKeyException {
        // This constructor leaves key and certificate null, so setMessageCert fails on it; only
        // decryptMessage and other container-based calls stay usable.
        this.cryptoContainer = CryptoContainer.getInstance("");
        this.privateKey = null;
        this.privateCert = null;
    }

    /**
     * Конструктор класса, задающий значение свойству
     * privateKey на основе полученного параметра с ключом.
     * @param privateKey частный ключ.
     */
    public EncryptionManager(PrivateKey privateKey){
        // cryptoContainer stays null here, so decryptMessage and getCryptoContainer cannot be used
        // with an instance built this way.
        this.privateKey = privateKey;
        this.privateCert = null;
    }

    /**
     * cryptoContainer stays null here as well; only setMessageCert is usable, since it reads
     * privateCert alone.
     */
    public EncryptionManager(X509Certificate privateCert){
        this.privateKey = null;
        this.privateCert = privateCert;
    }

    /**
     * Метод, выполняющий шифрование содержимого тега soap/Body.
     * Исходное содержимое заменяется полученным зашифрованным
     * сообщением.
     * @param message сообщение для шифрования.
     * @param publicCertificate сертификат пользователя, на
     * частный ключ которого необходимо выполнить шифрование.
     * @return зашифрованное сообщение.
     * @throws ru.vellanix.cryptopro.jcp.crypt.CryptoException если произошла невосстановимая ошибка шифрования.
     */

    public String encryptMessage(String message, String publicCertificate, String senderCertificate) throws CryptoException {

        try {

            SOAPMessage mess = SOAPUtility.getSoapMessageFromString(message);
            // Both certificate strings must be Base64 of DER or PEM X.509 data; any decode or
            // parse failure is rethrown as CryptoException below.
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.decode(publicCertificate)));
            X509Certificate senderCert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.decode(senderCertificate)));
            Document sourceDocument = mess.getSOAPPart().getEnvelope().getOwnerDocument();
            // The sender certificate goes into the header before encryption, so it is part of the
            // document handed to CryptXML.encrypt.
            setMessageCertToDoc(sourceDocument, senderCert);
            CryptXML cryptXML = new CryptXML();
            Document encryptedDocument = cryptXML.encrypt(sourceDocument, cert);
            MessageFactory factory = MessageFactory.newInstance();
            SOAPMessage resultMessage = factory.createMessage();
            // The encrypted document becomes the body of a fresh, empty SOAP message; headers of
            // the source message are not copied over.
            resultMessage.getSOAPBody().addDocument(encryptedDocument);


            return SOAPUtility.getStringFromSoapMessage(resultMessage);
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.error(e.toString(), e);
            throw new CryptoException(e);
        }
    }


    /**
     * Метод, выполняющий дешифрование содержимого тега soap/Body.
     * Исходное содержимое заменяется полученным дешифрованным
     * сообщением.
     * @param message сообщение для дешифрования.
     * @return расшифрованное сообщение.
     * @throws ru.vellanix.cryptopro.jcp.crypt.CryptoException в случае невосстановимой ошибки дешифрования.
     */

    public String decryptMessage(String message, String serialNumber, String pass) throws CryptoException {
        try {
            SOAPMessage mess = SOAPUtility.getSoapMessageFromString(message);
            // The format check runs before key lookup, so a malformed message fails without
            // touching the key store.
            Document body = FormatChecker.checkXmlEncryptionFormat(mess);
            PrivateKey decryptKey = cryptoContainer.getPrivateKeyBySerialNum(serialNumber, pass);
            CryptXML cryptXML = new CryptXML();
            // A missing key for the serial number or password is turned into a CryptoException
            // with a known message rather than passed as null to decrypt.
            if (decryptKey == null) {
                throw new CryptoException(CryptoErrors.NO_KEY_ENCRYPTION_LOADED.getMessage());
            }
            Document decryptedDocument = cryptXML.decrypt(body, decryptKey);
            String tmpMess = new String(SOAPUtility.getByteValue(decryptedDocument), StandardCharsets.UTF_8);
            // The decrypted bytes are decoded as UTF-8, the encoding getByteValue writes, before
            // being placed back into a SOAP body.
            return SOAPUtility.getStringFromSoapMessage(SOAPUtility.replaceSOAPBody(tmpMess));
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.error("Failed to decrypt message", e);
            throw new CryptoException(e);
        }
    }


    /**
     * Only the first xmldsig X509Certificate element is read; with none present, item(0) is null
     * and the cast value fails with NullPointerException.
     */
    public X509Certificate getCertFromMessage(Document doc) throws CertificateException {
        Element certDataElement = (Element) doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "X509Certificate").item(0);
        String certData = certDataElement.getTextContent();
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(Base64.decode(certData)));
    }

    /**
     * Метод, устанавливающий содержимое тега X509Certificate, содержащее
     * сертификат текущего пользователя, в закодированном виде, в
     * полученном документе.
     * @param doc документ, в который устанавливается содержимое.
     * @return документ, содержащий в себе изменённый тег X509Certificate.
     * @throws java.security.cert.CertificateException
     * @throws javax.xml.soap.SOAPException
     */
    public SOAPMessage setMessageCert(Document doc) throws CertificateException, SOAPException {
        // Overwrites the text of the first xmldsig X509Certificate element; with none present this
        // throws NullPointerException, and it also fails when privateCert is null.
        Element certDataElement = (Element) doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "X509Certificate").item(0);
        certDataElement.setTextContent(Base64.encodeBytes(privateCert.getEncoded()));
        MessageFactory factory = MessageFactory.newInstance();
        SOAPMessage resultMessage = factory.createMessage();
        resultMessage.getSOAPBody().addDocument(doc);
        return resultMessage;
    }

    /**
     * Does nothing when the envelope has no header. The cast requires doc to be a SAAJ
     * SOAPDocument, otherwise ClassCastException.
     */
    public void setMessageCertToDoc(Document doc, X509Certificate cert) throws CertificateException, SOAPException {
        if (((SOAPDocument) doc).getSOAPPart().getEnvelope().getHeader()!=null ){
        Element certDataElement = ((SOAPDocument) doc).getSOAPPart().getEnvelope().getHeader().addHeaderElement(new QName("http://www.w3.org/2000/09/xmldsig#", "X509Certificate"));
        certDataElement.setTextContent(Base64.encodeBytes(cert.getEncoded()));
        }
    }

    public CryptoContainer getCryptoContainer() {
        return cryptoContainer;
    }

}
