/*
 * Loads a key store of the configured type, optionally a trust store from a file, indexes the key
 * store's certificates by serial number and then initializes the XML signature libraries. One
 * shared instance is built lazily through double-checked locking, so whichever getInstance
 * overload runs first fixes the settings and later calls return that object whatever they pass.
 * The Properties constructor loads the trust store and fills privateKeyList (serial → key), while
 * the String constructor skips the trust store and fills certList (serial → alias). The
 * serial-number lookups taking a String read certList, and getPrivateKey(BigInteger) reads
 * privateKeyList. validateCertPath is static and uses no instance state.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.bouncycastle.asn1.ASN1OctetString;
import org.opensaml.xml.util.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.CryptoPro.JCPxml.xmldsig.JCPXMLDSigInit;
import ru.vellanix.cryptopro.jcp.crypt.CryptoContainerException;
import ru.vellanix.cryptopro.jcp.crypt.CryptoProErrors;

/**
 * Класс для работы с контейнером на основе KeyStore
 *
 */
public class CryptoContainer {

    /**
     * Classpath resource read by loadDefault when the private no-argument constructor builds the
     * shared instance.
     */
    public static final String DEFAULT_CRYPTO_PROPERTIES = "ibs-util-cryptopro-jcp-wrapper.properties";
    /**
     * Not private, so other classes can put this logger's name into their error text, telling
     * which logger to enable.
     */
    protected static final Logger LOGGER = LoggerFactory.getLogger(CryptoContainer.class);
    /**
     * volatile so that getInstance's unlocked first read sees either null or a fully constructed
     * container.
     */
    private static volatile CryptoContainer instance;

    /**
     * Default type, replaced only when the keystore.type property is non-empty.
     */
    private String storetype = "HDImageStore";      // Тип хранилища ключей

    private String defaultKeystore = "file123";                      // Имя файла хранилища

    /**
     * Alias used by getCertificate and getPrivateKey; it stays null unless the alias property is
     * non-empty.
     */
    private String alias;

    /**
     * Used both to open the key store and to unlock the key in getPrivateKey; null when the
     * property is absent, empty when it is set to an empty string.
     */
    private char[] password;

    private String merlinProvider;

    private String trustStoreFile;

    private char[] trustStorePassword;

    private String trustStoreType = "CertStore";

    private String trustStoreProvider;

    /**
     * Replaced under the lock in loadTrustStore; stays null for a container built by the String
     * constructor.
     */
    private volatile KeyStore trustStore;

    /**
     * Replaced under the lock in loadKeyStore; the maps below are built from it and are not
     * rebuilt when it is reloaded.
     */
    private volatile KeyStore keyStore;

    /**
     * Serial number → private key. Only the Properties constructor fills it; after the String
     * constructor it stays null.
     */
    private HashMap<BigInteger, PrivateKey> privateKeyList;

    /**
     * Serial number → alias. Only the String constructor fills it. If two entries share a serial,
     * the alias enumerated later wins.
     */
    private HashMap<BigInteger,String> certList;

    /**
     * Конструктор с настройками
     *
     * @throws CryptoContainerException
     */
    CryptoContainer(Properties props) throws CryptoContainerException, UnrecoverableKeyException {
        // Checked failures are mapped to CryptoContainerException. FileNotFoundException must be
        // caught before IOException because it is a subclass. UnrecoverableKeyException from
        // loading per-alias keys passes through unwrapped.
        try {
            LOGGER.debug("Попытка получить настройки : " + props);

            // Тип провайдера
            if (StringUtils.isNotEmpty(props.getProperty("org.apache.ws.security.crypto.provider"))) {
                merlinProvider = props.getProperty("org.apache.ws.security.crypto.provider");
            }

            if (StringUtils.isNotEmpty(props.getProperty("org.apache.ws.security.crypto.merlin.keystore.type"))) {
                storetype = props.getProperty("org.apache.ws.security.crypto.merlin.keystore.type");
            }

            if (StringUtils.isNotEmpty(props.getProperty("org.apache.ws.security.crypto.merlin.file"))) {
                defaultKeystore = props.getProperty("org.apache.ws.security.crypto.merlin.file");
            }

            if (StringUtils.isNotEmpty(props.getProperty("org.apache.ws.security.crypto.merlin.keystore.alias"))) {
                alias = props.getProperty("org.apache.ws.security.crypto.merlin.keystore.alias");
            }

            // Kept as a local String until after logging, so the debug lines below report only
            // whether it is empty, never its value.
            final String password = props.getProperty("org.apache.ws.security.crypto.merlin.keystore.password");

            // Read without an emptiness check, so an absent property leaves null here and
            // loadTrustStore receives it as is.
            trustStoreFile = props.getProperty("org.apache.ws.security.crypto.merlin.truststore.file");

            if (StringUtils.isNotEmpty(props.getProperty("org.apache.ws.security.crypto.merlin.truststore.type"))) {
                trustStoreType = props.getProperty("org.apache.ws.security.crypto.merlin.truststore.type");
            }

            final String trustStorePassword = props.getProperty("org.apache.ws.security.crypto.merlin.truststore.password");

            trustStoreProvider = props.getProperty("org.apache.ws.security.crypto.merlin.truststore.provider");

            LOGGER.debug("Параметры для инициализации CryptoContainer:");
            LOGGER.debug("org.apache.ws.security.crypto.provider=" + merlinProvider);
            LOGGER.debug("org.apache.ws.security.crypto.merlin.keystore.type=" + storetype);
            LOGGER.debug("org.apache.ws.security.crypto.merlin.file=" + defaultKeystore);
            LOGGER.debug("org.apache.ws.security.crypto.merlin.keystore.alias=" + alias);
            LOGGER.debug("org.apache.ws.security.crypto.merlin.keystore.password is null=" + StringUtils.isEmpty(password));
            LOGGER.debug("org.apache.ws.security.crypto.merlin.truststore.file=" + trustStoreFile);
            LOGGER.debug("org.apache.ws.security.crypto.merlin.truststore.type=" + trustStoreType);
            LOGGER.debug("org.apache.ws.security.crypto.merlin.truststore.password is null=" + StringUtils.isEmpty(trustStorePassword));
            LOGGER.debug("org.apache.ws.security.crypto.merlin.truststore.provider=" + trustStoreProvider);

            // Only a null property is skipped; an empty string still becomes a zero-length array.
            if (password != null) {
                this.password = password.toCharArray();
            }

            if (trustStorePassword != null) {
                this.trustStorePassword = trustStorePassword.toCharArray();
            }

            // Order matters: loadDecryptCertificate enumerates the aliases of the store loaded
            // here. initJCP runs last, so if any load fails it is skipped.
            loadKeyStore();
            loadTrustStore();
            loadDecryptCertificate(props);

            initJCP();

        } catch (FileNotFoundException e) {
            // File errors replace the cause with a fixed message; certificate and algorithm errors
            // keep the original message text.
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
     * @param init - не используется
     * @throws CryptoContainerException
     */
    public CryptoContainer(String init) throws CryptoContainerException, UnrecoverableKeyException {
        // Nothing sets the fields here, so the defaults apply: type HDImageStore, null alias and
        // null password. No trust store is loaded.
        try {
            LOGGER.debug("Параметры для инициализации CryptoContainer:");
            LOGGER.debug("org.apache.ws.security.crypto.provider=" + merlinProvider);
            LOGGER.debug("org.apache.ws.security.crypto.merlin.keystore.type=" + storetype);
            LOGGER.debug("org.apache.ws.security.crypto.merlin.file=" + defaultKeystore);
            LOGGER.debug("org.apache.ws.security.crypto.merlin.keystore.alias=" + alias);
            LOGGER.debug("org.apache.ws.security.crypto.merlin.truststore.file=" + trustStoreFile);
            LOGGER.debug("org.apache.ws.security.crypto.merlin.truststore.type=" + trustStoreType);
            LOGGER.debug("org.apache.ws.security.crypto.merlin.truststore.provider=" + trustStoreProvider);

            loadKeyStore();
            loadDecryptCertificate();

            initJCP();

        } catch (FileNotFoundException e) {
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
     * Конструктор по умолчанию
     *
     * @throws CryptoContainerException
     */
    private CryptoContainer() throws CryptoContainerException, UnrecoverableKeyException {
      // loadDefault reports a missing or unreadable resource as RuntimeException, which escapes
      // this constructor unwrapped.
      this(loadDefault());
    }

    private static Properties loadDefault() {
        final Properties props = new Properties();
        try {
            LOGGER.debug("Попытка получить настройки : " + DEFAULT_CRYPTO_PROPERTIES);
            // An absent resource is reported as FileNotFoundException. The stream is closed after
            // loading.
            try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(DEFAULT_CRYPTO_PROPERTIES)) {
                if (in == null) {
                    throw new FileNotFoundException(DEFAULT_CRYPTO_PROPERTIES);
                }
                props.load(in);
            }
        } catch (FileNotFoundException e) {
            // Both branches wrap the cause in an unchecked exception, so callers see the original
            // exception as the cause.
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return props;
    }

    /**
     * Для одиночки
     *
     * @throws CryptoContainerException
     */
    public static CryptoContainer getInstance() throws CryptoContainerException, UnrecoverableKeyException {
        // Each overload shares this one field, so the first successful call, whatever its
        // arguments, decides the settings of every later call.
        CryptoContainer localInstance = instance;
        // Все производительные операции выполняем при необходимости
        // если переменная не обнулена, тогда просто используем
        // одно присваивание
        if (localInstance == null) {
            // дорогая синхронизация
            // после первого использования ненужная
            synchronized (CryptoContainer.class) {
                // еще раз проверяем, чтобы не переинициализировать
                // еще раз после первого использования
                localInstance = instance;
                if (localInstance == null) {
                    // The constructor runs inside the lock. If it throws, instance stays null and
                    // the next call tries again.
                    instance = localInstance = new CryptoContainer();
                }
            }
        }
        return localInstance;
    }

    /**
     * Для одиночки
     *
     * @throws CryptoContainerException
     */
    public static CryptoContainer getInstance(Properties properties) throws CryptoContainerException, UnrecoverableKeyException {
        CryptoContainer localInstance = instance;
        // Все производительные операции выполняем при необходимости
        // если переменная не обнулена, тогда просто используем
        // одно присваивание
        if (localInstance == null) {
            // дорогая синхронизация
            // после первого использования ненужная
            synchronized (CryptoContainer.class) {
                // еще раз проверяем, чтобы не переинициализировать
                // еще раз после первого использования
                localInstance = instance;
                if (localInstance == null) {
                    // Ignored when an instance already exists, including one built by another
                    // overload with different settings.
                    instance = localInstance = new CryptoContainer(properties);
                }
            }
        }
        return localInstance;
    }

    /**
     * Для одиночки
     *
     * @throws CryptoContainerException
     */
    public static CryptoContainer getInstance(String init) throws CryptoContainerException, UnrecoverableKeyException {
        CryptoContainer localInstance = instance;
        // Все производительные операции выполняем при необходимости
        // если переменная не обнулена, тогда просто используем
        // одно присваивание
        if (localInstance == null) {
            // дорогая синхронизация
            // после первого использования ненужная
            synchronized (CryptoContainer.class) {
                // еще раз проверяем, чтобы не переинициализировать
                // еще раз после первого использования
                localInstance = instance;
                if (localInstance == null) {
                    // The init argument is ignored; an empty string is always passed.
                    instance = localInstance = new CryptoContainer("");
                }
            }
        }
        return localInstance;
    }

    /**
     * Returns true only when PKIX validation of certs, taken in array order as the path, completes
     * against the anchors built from cacerts. Any exception in the body is logged and gives false,
     * so callers never see the declared exceptions from here.
     */
    public static boolean validateCertPath(File crlFile, X509Certificate[] certs, X509Certificate[] cacerts, X509Certificate endPointCertificate) throws CRLException, FileNotFoundException, InvalidKeyException, NoSuchProviderException, SignatureException {

        //validation result
        PKIXCertPathValidatorResult bldResult = null;
        //stores with CRL
        List<CertStore> storeCertCRL = null;
        // Stays null when crlFile is null or no CRL is parsed; revocation checking is then turned
        // off.
        CertStore crlCertStore = null;
        boolean crlIsAdded = false;
        boolean bResult = false;

        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X509");
            if (crlFile != null) {
                LOGGER.debug("check revoked");
                CRL crl;
                try (FileInputStream crlStream = new FileInputStream(crlFile)) {
                    crl = certFactory.generateCRL(crlStream);
                }
                // isRevoked is only logged here; whether a revoked certificate fails the check is
                // decided by the PKIX validator using the CertStore built from this CRL.
                if (crl != null) {
                    LOGGER.debug("get crl");
                    crlCertStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(Collections.singletonList(crl)));
                    for (X509Certificate cert : certs) {
                        LOGGER.info("" + crl.isRevoked(cert));
                    }
                }
                if (crlCertStore != null) {
                    storeCertCRL = Collections.singletonList(crlCertStore);
                    crlIsAdded = true;
                }
            }//if (null != crlFile)
            // generateCertPath keeps list order, so the target certificate must come first in
            // certs.
            List<X509Certificate> certList = Arrays.asList(certs);
            CertPath path = certFactory.generateCertPath(certList);

            Set<TrustAnchor> trustedAnchors = new HashSet<>();
            if (cacerts != null) {
                for (X509Certificate cacert : cacerts){
                    // Wraps each CA certificate as an anchor together with its nameConstraints, taken
                    // out of the extension's octet string, or null when the extension is absent. The
                    // set removes duplicate anchors.
                    byte[] nameConstraints = cacert.getExtensionValue("2.5.29.30");   // Ограничения имён (nameConstraints), OID: 2.5.29.30
                    TrustAnchor anchor = new TrustAnchor(cacert, nameConstraints == null ? null : ASN1OctetString.getInstance(nameConstraints).getOctets());
                    if (!trustedAnchors.contains(anchor)) {
                        trustedAnchors.add(anchor);
                    }
                }
            }

            // Extra direct check for the simple case, e.g. certs = [leaf] and cacerts = [root]:
            // the leaf must be inside its validity dates and signed by root's key. A failure
            // throws and gives false before PKIX runs.
            if (cacerts != null && certs.length == 1 && cacerts.length == 1) {
                certs[0].checkValidity();
                certs[0].verify(cacerts[0].getPublicKey());
            }

            // With null or empty cacerts the anchor set is empty, and PKIXParameters rejects it
            // with InvalidAlgorithmParameterException, which gives false.
            PKIXParameters param = new PKIXParameters(trustedAnchors);
            // A null signature provider lets the validator pick providers by the usual lookup.
            param.setSigProvider(null);

            //add flag usage CRL
            param.setRevocationEnabled(crlIsAdded);
            // The CRL store is attached only when a CRL was loaded, so revocation is enabled only
            // then.
            if (crlIsAdded) {
                //add store from CRL
                param.setCertStores(storeCertCRL);
            }

            // When given, validation fails unless the path's target certificate equals
            // endPointCertificate.
            if (endPointCertificate != null) {
                X509CertSelector selector = new X509CertSelector();
                selector.setCertificate(endPointCertificate);
                param.setTargetCertConstraints(selector);
            }

            // JVM-wide setting that stays on after return and affects other threads' validations;
            // initJCP sets a different property for another vendor's provider.
            System.setProperty("com.sun.security.enableCRLDP", "true");

            // validate the path
            CertPathValidator certPathValidator = CertPathValidator.getInstance("PKIX");
            // bResult turns true only after validate returns without throwing.
            bldResult = (PKIXCertPathValidatorResult) certPathValidator.validate(path, param);
            bResult = true;

        } catch (CertPathValidatorException ex) {
            // getIndex is the failing certificate's position in the path, or -1 when the validator
            // gives none.
            LOGGER.error(ex.toString(), ex);
            LOGGER.debug("Index of certificate that caused exception: " + ex.getIndex());
        } catch (Exception ex) {
            LOGGER.error(ex.toString(), ex);
        }
        // bldResult is null on any failure, so null is logged then.
        LOGGER.debug("Path Validator result (public key algorithm): " + (bldResult != null ? bldResult.getPublicKey().getAlgorithm() : null));
        return bResult;
    }

    /**
     * Expects getCertificate to return a certificate for the configured alias.
     */
    public PublicKey getPublicKey() throws CryptoContainerException {
        X509Certificate certificate = getCertificate();
        return certificate.getPublicKey();
    }

    public X509Certificate getCertificate() throws CryptoContainerException {
        try {
            // Only KeyStoreException is wrapped; a non-X509 entry would throw ClassCastException
            // unwrapped.
            return (X509Certificate) keyStore.getCertificate(alias);
        } catch (KeyStoreException e) {
            throw new CryptoContainerException(e.getMessage());
        }
    }

    public PrivateKey getPrivateKey() throws CryptoContainerException {
        try {
            // Every failure, including a wrong password, reaches the caller as
            // CryptoContainerException carrying only the message text.
            return (PrivateKey) keyStore.getKey(alias, password);
        } catch (Exception e) {
            throw new CryptoContainerException(e.getMessage());
        }
    }

    /**
     * The serial is parsed as decimal, e.g. "255" → 255, and mapped to an alias through certList.
     * A wrong password makes getKey throw, so the caller gets an exception, not false; false comes
     * only when getKey returns null.
     */
    public Boolean checkPrivateKey(String certSerialNumber, String pass) throws CryptoContainerException {
        try {
            String alias = certList.get(new BigInteger(certSerialNumber));
            PrivateKey key = (PrivateKey) keyStore.getKey(alias, pass.toCharArray());
            if (Objects.nonNull(key)) {
                return true;
            }
        } catch (Exception e) {
            throw new CryptoContainerException(e.getMessage());
        }
        return false;
    }

    public String getCertBySerialNum(String certSerialNumber) throws CryptoContainerException {
        try {
            String alias = certList.get(new BigInteger(certSerialNumber));
            X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
            // An alias with no certificate gives null; otherwise the DER encoding is returned as
            // Base64 text.
            if (!Objects.nonNull(cert)) {
                return null;
            }
            return Base64.encodeBytes(cert.getEncoded());
        } catch (Exception e) {
            throw new CryptoContainerException(e.getMessage());
        }
    }

    /**
     * Same lookup as checkPrivateKey, but returns the key itself, or null when getKey finds none.
     */
    public PrivateKey getPrivateKeyBySerialNum(String certSerialNumber, String pass) throws CryptoContainerException {
        try {
            String alias = certList.get(new BigInteger(certSerialNumber));
            PrivateKey key = (PrivateKey) keyStore.getKey(alias, pass.toCharArray());
            if (!Objects.nonNull(key)) {
                return null;
            }
            return key;
        } catch (Exception e) {
            throw new CryptoContainerException(e.getMessage());
        }
    }

    /**
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     */
    public synchronized void loadKeyStore() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        // A null stream asks the provider to open the store from its own storage rather than from
        // a file. The maps built at construction are not refreshed here.
        LOGGER.debug("Инициализирую контейнер ключей типа " + storetype);
        keyStore = KeyStore.getInstance(storetype);
        LOGGER.debug("Открываю контейнер ключей");
        keyStore.load(null, password);
    }

    /**
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     */
    public synchronized void loadTrustStore() throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException {
        // Reads trustStoreFile with trustStorePassword; the type defaults to CertStore when the
        // property is empty.
        LOGGER.debug("Инициализирую контейнер доверенных ключей типа " + trustStoreType);
        trustStore = KeyStore.getInstance(trustStoreType);
        LOGGER.debug("Открываю контейнер доверенных ключей");
        trustStore.load(new FileInputStream(trustStoreFile), trustStorePassword);
    }

    /**
     * @return the privateKeyList
     */
    public HashMap<BigInteger, PrivateKey> getPrivateKeyList() {
        // Returns the field itself, so changes made by a caller change what
        // getPrivateKey(BigInteger) sees.
        return privateKeyList;
    }

    /**
     * @return the keyStore
     */
    public KeyStore getKeyStore() {
        return keyStore;
    }

    /**
     * @return the storetype
     */
    public String getStoretype() {
        return storetype;
    }

    /**
     * @return the defaultKeystore
     */
    public String getDefaultKeystore() {
        return defaultKeystore;
    }

    /**
     * @return the alias
     */
    public String getAlias() {
        return alias;
    }

    /**
     * @return the password
     */
    public char[] getPassword() {
        // Returns the internal array, so changing it changes the password later used by
        // getPrivateKey.
        return password;
    }

    /**
     * @return the merlinProvider
     */
    public String getMerlinProvider() {
        return merlinProvider;
    }

    /**
     * @return the trustStoreFile
     */
    public String getTrustStoreFile() {
        return trustStoreFile;
    }

    /**
     * @return the trustStorePassword
     */
    public char[] getTrustStorePassword() {
        return trustStorePassword;
    }

    /**
     * @return the trustStoreType
     */
    public String getTrustStoreType() {
        return trustStoreType;
    }

    /**
     * @return the trustStoreProvider
     */
    public String getTrustStoreProvider() {
        return trustStoreProvider;
    }

    /**
     * @return the trustStore
     */
    public KeyStore getTrustStore() {
        return trustStore;
    }

    /**
     * Only aliases with a non-blank property
     * org.apache.ws.security.crypto.merlin.keystore.password.<alias> are loaded. With alias "sign"
     * and that property set, sign's key is stored under its certificate's serial.
     */
    private synchronized void loadDecryptCertificate(final Properties props) throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException {
        LOGGER.info("Начинаю загружать ключи для расшифровки сообщений");
        Enumeration<String> aliases = keyStore.aliases();
        privateKeyList = new HashMap<>();
        LOGGER.info("Available container " + aliases);
        while (aliases.hasMoreElements()){
            String currentAlias = aliases.nextElement();
            LOGGER.info("Load cert from container with name " + currentAlias);
            // Загружаем пароль к ключу данного алиаса
			String pwd = props.getProperty("org.apache.ws.security.crypto.merlin.keystore.password."+currentAlias);
            if(StringUtils.isNotBlank(pwd)){
                X509Certificate cert = (X509Certificate) keyStore.getCertificate(currentAlias);
                // A wrong password throws UnrecoverableKeyException, which ends the Properties
                // constructor; a shared serial makes the later alias's key win.
                privateKeyList.put(cert.getSerialNumber(), (PrivateKey) keyStore.getKey(currentAlias, pwd.toCharArray()));
                LOGGER.info("Loaded cert with serial number " + cert.getSerialNumber());
            }
        }
    }

    /**
     * Maps every alias with no password check, so certList covers the whole key store as
     * enumerated at construction.
     */
    private synchronized void loadDecryptCertificate() throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException {
        LOGGER.info("Начинаю загружать ключи для расшифровки сообщений");
        Enumeration<String> aliases = keyStore.aliases();
        certList = new HashMap<>();
        LOGGER.info("Available container " + aliases);
        while (aliases.hasMoreElements()){
            String currentAlias = aliases.nextElement();
            LOGGER.info("Load cert from container with name " + currentAlias);
            X509Certificate cert = (X509Certificate) keyStore.getCertificate(currentAlias);
            certList.put(cert.getSerialNumber(), currentAlias);
            LOGGER.info("Loaded cert with serial number " + cert.getSerialNumber());
        }
    }

    /**
     * Reads the current keyStore on each call and returns a new list in alias enumeration order;
     * nothing is cached.
     */
    public List<X509Certificate> loadCertificateList() throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException {
        LOGGER.info("Начинаю загружать ключи для расшифровки сообщений");
        Enumeration<String> aliases = keyStore.aliases();
        List<X509Certificate> list = new ArrayList<>();
        LOGGER.info("Available container " + aliases);
        while (aliases.hasMoreElements()){
            String currentAlias = aliases.nextElement();
            LOGGER.info("Load cert from container with name " + currentAlias);
            X509Certificate cert = (X509Certificate) keyStore.getCertificate(currentAlias);
            LOGGER.info("Loaded cert with serial number "+cert.getSerialNumber());
            list.add(cert);
        }
        return list;
    }

    /**
     * Returns null both when no map was built and when the serial is absent.
     */
    public PrivateKey getPrivateKey(BigInteger serialNumber){
      return privateKeyList == null ? null : privateKeyList.get(serialNumber);
    }

    /**
     * Runs at the end of each constructor. The XML signature init is guarded, so later
     * constructions do not repeat it, while the property below is set again each time.
     */
    private void initJCP() {
		Init.init();

        if (!JCPXMLDSigInit.isInitialized()){
            JCPXMLDSigInit.init();
        }
        System.setProperty("com.ibm.security.enableCRLDP", "false");
    }
}
