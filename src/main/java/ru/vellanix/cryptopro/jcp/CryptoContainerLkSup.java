/*
 * Reads the classpath settings file once per JVM through a lazily created singleton and opens a
 * key store of the configured type with the configured password. It then exposes the certificate
 * and keys of the configured alias, plus a map from certificate serial number to private key for
 * message decryption. The constructor runs its steps in a fixed order: read properties, open the
 * key store, fill the decryption map from that store, then initialise the XML signature libraries.
 * The static validateCertPath is separate from this state: it runs a PKIX check built from CA
 * certificates and an optional CRL, and reports any failure as false after logging it.
 */
package ru.vellanix.cryptopro.jcp;

import com.sun.org.apache.xml.internal.security.Init;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.bouncycastle.asn1.ASN1OctetString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.CryptoPro.JCPxml.xmldsig.JCPXMLDSigInit;
import ru.vellanix.cryptopro.jcp.crypt.CryptoContainerException;
import ru.vellanix.cryptopro.jcp.crypt.CryptoProErrors;

/**
 * Класс описывает работу с закрытым ключом пользователя
 */
public class CryptoContainerLkSup {

    /**
     * Настройки по умолчанию
     */
    public static final String DEFAULT_CRYPTO_PROPERTIES = "esia-lk-sup.properties";
    /**
     * Логгер
     */
    protected static final Logger LOGGER = LoggerFactory.getLogger(CryptoContainerLkSup.class);

    /**
     * Used for double-checked locking; it stays null until a constructor call completes without
     * throwing.
     */
    private static volatile CryptoContainerLkSup instance;

    /**
     * Kept as the store type when the type property is absent or empty.
     */
    private String storetype = "HDImageStore";

    private String defaultKeystore;

    private String alias;

    /**
     * Stays null when the password property is missing and is then passed as null to both
     * KeyStore.load and getKey.
     */
    private char[] password;

    private String merlinProvider;

    /**
     * Контейнер ключей
     */
    private volatile KeyStore keyStore;
    /**
     * Ключи для расшифровки по серийному номеру сертификата, загружаются конструктором.
     */
    private HashMap<BigInteger, PrivateKey> privateKeyList;

    /**
     * Инициализация параметров по умолчанию
     *
     * @throws CryptoContainerException
     * @throws UnrecoverableKeyException
     */
    private CryptoContainerLkSup() throws CryptoContainerException, UnrecoverableKeyException {

        Properties props = new Properties();
        try {
            LOGGER.debug("Попытка получить настройки : esia-lk-sup.properties");
            // An absent resource is reported as FileNotFoundException, mapped by the catch below.
            try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(DEFAULT_CRYPTO_PROPERTIES)) {
                if (in == null) {
                    throw new FileNotFoundException(DEFAULT_CRYPTO_PROPERTIES);
                }
                props.load(in);
            }
            // Each setting falls back to the field's current value when its property is missing or
            // empty. For example, with no type property, storetype keeps "HDImageStore", while
            // provider, file and alias keep null.
            merlinProvider = StringUtils.isNotEmpty(props.getProperty("org.apache.ws.security.crypto.provider")) ? props
                    .getProperty("org.apache.ws.security.crypto.provider") : merlinProvider;
            storetype = StringUtils.isNotEmpty(props.getProperty("org.apache.ws.security.crypto.merlin.keystore.type"))
                    ? props.getProperty("org.apache.ws.security.crypto.merlin.keystore.type") : storetype;
            defaultKeystore = StringUtils.isNotEmpty(props.getProperty("org.apache.ws.security.crypto.merlin.file"))
                    ? props.getProperty("org.apache.ws.security.crypto.merlin.file") : defaultKeystore;
            alias = StringUtils.isNotEmpty(props.getProperty("org.apache.ws.security.crypto.merlin.keystore.alias"))
                    ? props.getProperty("org.apache.ws.security.crypto.merlin.keystore.alias") : alias;
            String password = props.getProperty("org.apache.ws.security.crypto.merlin.keystore.password");
            LOGGER.debug("Параметры для инициализации CryptoContainer:");
            LOGGER.debug("org.apache.ws.security.crypto.provider=" + merlinProvider);
            LOGGER.debug("org.apache.ws.security.crypto.merlin.keystore.type=" + storetype);
            LOGGER.debug("org.apache.ws.security.crypto.merlin.file=" + defaultKeystore);
            LOGGER.debug("org.apache.ws.security.crypto.merlin.keystore.alias=" + alias);
            // Only a flag is logged, never the password itself; StringUtils.isEmpty is true for
            // both a missing and an empty value.
            LOGGER.debug("org.apache.ws.security.crypto.merlin.keystore.password is null=" + StringUtils.isEmpty(password));
            if (password != null) {
                this.password = password.toCharArray();
            }

            // The key store must be opened before the decrypt keys are read and the XML signature
            // libraries are initialised; a failure aborts construction and getInstance may be called again.
            loadKeyStore();
            // Needs the store opened by loadKeyStore, because it reads aliases and keys from it.
            loadDecryptCertificate(props);
            initJCP();
        } catch (FileNotFoundException e) {
            // FileNotFoundException must be caught before IOException, its superclass, or this
            // mapping would be unreachable. UnrecoverableKeyException from the key lookups is not
            // caught and reaches the caller unchanged.
            throw new CryptoContainerException(CryptoProErrors.FILE_NOT_FOUND_EXCEPTION.getMessage());
        } catch (IOException e) {
            throw new CryptoContainerException(CryptoProErrors.FILE_READ_EXCEPTION.getMessage());
        } catch (CertificateException e) {
            throw new CryptoContainerException(e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoContainerException(e.getMessage());
        } catch (KeyStoreException e) {
            throw new CryptoContainerException(CryptoProErrors.LOAD_KEYSSTORE_EXCEPTION.getMessage());
        }
    }

    /**
     * Возвращает единственный экземпляр контейнера
     *
     * @return CryptoContainerLkSup
     * @throws CryptoContainerException
     */
    public static CryptoContainerLkSup getInstance() throws CryptoContainerException, UnrecoverableKeyException {
        // The volatile field is read once into a local, so the usual path after creation takes no
        // lock.
        CryptoContainerLkSup localInstance = instance;
        if (localInstance == null) {
            synchronized (CryptoContainerLkSup.class) {
                // Read again under the lock, so two threads that both saw null do not each build
                // an instance.
                localInstance = instance;
                if (localInstance == null) {
                    // If the constructor throws, instance stays null and a later call tries again.
                    instance = localInstance = new CryptoContainerLkSup();
                }
            }
        }
        return localInstance;
    }

    /**
     * Верификация цепочки сертификатов
     *
     * @param crlFile             - файл с отозванными серитфикатами
     * @param certs               - верифицируемая цепочка сертификатов
     * @param cacerts             - цепочка сертификационных центров, на основе которой производится верификация сертификатов
     * @param endPointCertificate - сертификат для проверки, который надо участвует в верифкации, может быть null
     * @throws CRLException
     * @throws FileNotFoundException
     * @throws NoSuchProviderException
     * @throws InvalidKeyException
     * @throws SignatureException
     */
    public static boolean validateCertPath(File crlFile, X509Certificate[] certs, X509Certificate[] cacerts,
                                           X509Certificate endPointCertificate)
            throws CRLException, FileNotFoundException, InvalidKeyException,
            NoSuchProviderException, SignatureException {
        PKIXCertPathValidatorResult bldResult = null;

        List<CertStore> storeCertCRL = null;
        CertStore crlCertStore = null;
        boolean crlIsAdded = false;
        boolean bResult = false;

        try {

            CertificateFactory certFactory = CertificateFactory.getInstance("X509");

            if (crlFile != null) {
                LOGGER.debug("check revoked");
                CRL crl;
                // The stream is closed once the CRL is parsed, before it is used.
                try (FileInputStream crlStream = new FileInputStream(crlFile)) {
                    crl = certFactory.generateCRL(crlStream);
                }
                if (crl != null) {
                    LOGGER.debug("get crl");
                    crlCertStore = CertStore.getInstance("Collection",
                            new CollectionCertStoreParameters(Collections.singletonList(crl)));

                    // Only logs each certificate's revocation status; the result comes from the
                    // PKIX validator below, which uses the CRL store when one is set.
                    for (X509Certificate cert : certs) {
                        LOGGER.info("" + crl.isRevoked(cert));
                    }
                }
                if (crlCertStore != null) {
                    storeCertCRL = Collections.singletonList(crlCertStore);
                    crlIsAdded = true;
                }
            }

            // PKIX validation expects the list to start with the target certificate and run
            // towards the CA. A null certs array fails here or in the loop above and ends as a
            // logged exception with the result false.
            List<X509Certificate> certList = Arrays.asList(certs);
            CertPath path = certFactory.generateCertPath(certList);

            Set<TrustAnchor> trustedAnchors = new HashSet<TrustAnchor>();
            if (cacerts != null) {
                for (X509Certificate cacert : cacerts) {
                    // Each CA certificate becomes a trust anchor carrying its own name constraints
                    // extension, taken out of its octet string, if it has one.
                    byte[] nameConstraints = cacert.getExtensionValue("2.5.29.30"/*NameConstraints*/);
                    // TrustAnchor needs the bare NameConstraints encoding, while getExtensionValue
                    // returns it wrapped in an OCTET STRING, so the wrapper is removed first.
                    TrustAnchor anchor = new TrustAnchor(cacert, nameConstraints == null ? null : ASN1OctetString.getInstance(nameConstraints).getOctets());

                    if (!trustedAnchors.contains(anchor)){
                        trustedAnchors.add(anchor);
                    }
                }
            }

            //a single certificate is checked directly against the single CA certificate
            if ((cacerts != null && (certs.length == 1) && (cacerts.length == 1))) {
                // Throws when the certificate is expired or not yet valid, and verify throws when
                // the CA key did not sign it. Either exception is caught below, so validation
                // stops before PKIX and the method returns false.
                certs[0].checkValidity();
                certs[0].verify(cacerts[0].getPublicKey());
            }

            // PKIXParameters rejects an empty anchor set, so null or empty cacerts lead to a
            // caught exception and false.
            PKIXParameters param = new PKIXParameters(trustedAnchors);
            // A null signature provider lets the default provider lookup choose the signature
            // implementation.
            param.setSigProvider(null);

            // Revocation checking is turned on only when a CRL was parsed. With it off, validation
            // does not need any revocation data.
            if (crlIsAdded) {
                param.setRevocationEnabled(true);
                param.setCertStores(storeCertCRL);
            } else {
                param.setRevocationEnabled(false);
            }

            //restrict the target of the path to the given certificate
            if (endPointCertificate != null) {
                X509CertSelector selector = new X509CertSelector();
                selector.setCertificate(endPointCertificate);
                param.setTargetCertConstraints(selector);
            }

            // This is a JVM-wide system property. It stays set for every later validation in the
            // process and lets the Sun provider follow CRL distribution points.
            System.setProperty("com.sun.security.enableCRLDP", "true");

            CertPathValidator certPathValidator = CertPathValidator.getInstance("PKIX");
            // Any validation failure is thrown as CertPathValidatorException, so reaching the next
            // line means the path passed.
            bldResult = (PKIXCertPathValidatorResult) certPathValidator.validate(path, param);

            bResult = true;

        } catch (CertPathValidatorException ex) {
            LOGGER.error(ex.toString(), ex);
            // getIndex gives the position of the failing certificate in the path, or -1 when no
            // single certificate is at fault.
            LOGGER.debug("Index of certificate that caused exception: " + ex.getIndex());
        } catch (Exception ex) {
            LOGGER.error(ex.toString(), ex);
        }


        // bldResult is still null here whenever validation threw.
        LOGGER.debug("Path Validator result (public key algorithm): " + (bldResult != null ? bldResult.getPublicKey().getAlgorithm() : null));
        return bResult;
    }

    /**
     * Возвращает открытый ключ
     *
     * @return PublicKey
     * @throws CryptoContainerException
     */
    public PublicKey getPublicKey()
            throws CryptoContainerException {
        X509Certificate certificate = getCertificate();
        return certificate.getPublicKey();
    }

    /**
     * Возвращает сертификат
     *
     * @throws CryptoContainerException
     */
    public X509Certificate getCertificate()
            throws CryptoContainerException {
        try {
            // KeyStore.getCertificate returns null when the alias has no certificate.
            return (X509Certificate) keyStore.getCertificate(alias);
        } catch (KeyStoreException e) {
            throw new CryptoContainerException(e.getMessage());
        }
    }

    /**
     * Возвращает закрытый ключ
     *
     * @return PrivateKey
     * @throws CryptoContainerException
     */
    public PrivateKey getPrivateKey()
            throws CryptoContainerException {
        try {
            // Any failure, including a wrong password, is rewrapped with only its message.
            // KeyStore.getKey returns null when the alias holds no key.
            return (PrivateKey) keyStore.getKey(alias, password);
        } catch (Exception e) {
            throw new CryptoContainerException(e.getMessage());
        }
    }

    /**
     * Загружает контейнер ключей
     *
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     */
    public synchronized void loadKeyStore()
            throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IOException {
        LOGGER.debug("Инициализирую контейнер ключей типа " + storetype);
        // Calling this again replaces keyStore, but privateKeyList keeps the keys taken from the
        // earlier store.
        keyStore = KeyStore.getInstance(storetype);
        LOGGER.debug("Открываю контейнер ключей");
        // A null stream means the store type supplies its own storage. The configured file path in
        // defaultKeystore is not passed here; it is only logged and returned by its getter.
        keyStore.load(null, password);
    }

    /**
     * Возвращает список закрытых ключей для расшифровки сообщений
     *
     * @return список закрытых ключей для расшифровки сообщений
     */
    public HashMap<BigInteger, PrivateKey> getPrivateKeyList() {
        // Returns the map field itself, so changes made by a caller are seen by
        // getPrivateKey(BigInteger).
        return privateKeyList;
    }

    /**
     * Возвращает ссылку на контейнер ключей
     */
    public KeyStore getKeyStore() {
        return keyStore;
    }


    /**
     * Возвращает тип контейнера ключей
     */
    public String getStoretype() {
        return storetype;
    }

    /**
     * Возвращает путь к контейнеру закрытых ключей
     */
    public String getDefaultKeystore() {
        return defaultKeystore;
    }

    /**
     * Возвращает алиас для закрытого ключа
     */
    public String getAlias() {
        return alias;
    }

    /**
     * Возвращает пароль для доступа к закрытому ключу
     */
    public char[] getPassword() {
        // Returns the field's array itself rather than a copy.
        return password;
    }

    /**
     * Возвращает провадйер
     */
    public String getMerlinProvider() {
        return merlinProvider;
    }

    /**
     * Ищет все закрытые ключи из контейнера для расшифровки сообщений
     *
     * @param props
     * @throws KeyStoreException
     * @throws UnrecoverableKeyException
     * @throws NoSuchAlgorithmException
     */
    private synchronized void loadDecryptCertificate(Properties props)
            throws KeyStoreException, UnrecoverableKeyException,
            NoSuchAlgorithmException {

        LOGGER.debug("Начинаю загружать ключи для расшифровки сообщений");
        Enumeration<String> aliases = keyStore.aliases();
        // A new map is built on each call, so only aliases present in the current store are
        // listed.
        privateKeyList = new HashMap<BigInteger, PrivateKey>();

        LOGGER.debug("Available container " + aliases);
        while (aliases.hasMoreElements()) {
            String currentAlias = aliases.nextElement();
            LOGGER.debug("Load cert from container with name " + currentAlias);
            // Each alias has its own password property. For alias "key1" the property read is
            // "org.apache.ws.security.crypto.merlin.keystore.password.key1". Aliases whose value
            // is missing or blank are skipped.
            String pwd = props
                    .getProperty("org.apache.ws.security.crypto.merlin.keystore.password." + currentAlias);
            if (StringUtils.isNotBlank(pwd)) {
                X509Certificate cert = (X509Certificate) keyStore.getCertificate(currentAlias);
                // The key is stored under its certificate's serial number, so when two aliases
                // have the same serial the alias enumerated later replaces the earlier key.
                privateKeyList.put(cert.getSerialNumber(), (PrivateKey) keyStore.getKey(currentAlias, pwd.toCharArray()));
                LOGGER.debug("Loaded cert with serial number " + cert.getSerialNumber());
            }
        }

    }

    /**
     * Возвращает закрытый ключ по serialNumber сертивиката
     * @param serialNumber
     */
    public PrivateKey getPrivateKey(BigInteger serialNumber){
        // Returns null when no decryption key was loaded for that serial number.
        return privateKeyList.get(serialNumber);
    }

    private void initJCP(){
        // Init.init sets up the XML security library bundled in the JDK, and the CryptoPro XML
        // signature library is initialised only when it reports that it is not yet initialised.
        Init.init();
        if (!JCPXMLDSigInit.isInitialized())
            JCPXMLDSigInit.init();

        // This JVM-wide property turns off CRL distribution point lookups in the IBM provider,
        // while validateCertPath turns on the matching Sun property.
        System.setProperty("com.ibm.security.enableCRLDP", "false");
    }
}
