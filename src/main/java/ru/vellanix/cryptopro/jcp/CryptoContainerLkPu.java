/*
 * Lazily builds one shared container that reads keystore settings from a classpath properties
 * file, opens a keystore of the configured type with the configured password, and collects
 * decryption private keys keyed by certificate serial number. It then initialises the XML security
 * libraries. Callers get the container through getInstance, then read the certificate, public key
 * or private key of the configured alias, or look up a decryption key by serial number. A separate
 * static method checks a certificate chain with PKIX against given CA certificates and an optional
 * CRL file, and reports the outcome as a boolean.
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

public class CryptoContainerLkPu {

    /**
     * Name of the resource the constructor loads through the current thread's context class
     * loader, not from the file system.
     */
    public static final String DEFAULT_CRYPTO_PROPERTIES = "esia-lk-pu.properties";

    protected final static Logger LOGGER = LoggerFactory.getLogger(CryptoContainerLkPu.class);
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * container to another thread.
     */
    private volatile static CryptoContainerLkPu instance;

    /**
     * Kept as the store type when the properties file has no non-empty type entry; the other
     * settings stay null in that case.
     */
    private String storetype = "HDImageStore";
    private String defaultKeystore;
    private String alias;
    /**
     * Stays null when the password property is absent; an empty property gives an empty array
     * instead. The same array is used for loading the store and for getPrivateKey.
     */
    private char[] password;
    private String merlinProvider;
    private volatile KeyStore keyStore;
    /**
     * Filled by loadDecryptCertificate; two aliases whose certificates share a serial number leave
     * only the later key in the map.
     */
    private HashMap<BigInteger, PrivateKey> privateKeyList;

    /**
     * Constructor for CryptoContainer.
     * Read parameters from {@link DEFAULT_CRYPTO_PROPERTIES}
     *
     * @throws CryptoContainerException
     * @throws UnrecoverableKeyException
     */
    private CryptoContainerLkPu() throws CryptoContainerException, UnrecoverableKeyException {
        Properties props = new Properties();
        try {
            LOGGER.debug("Попытка получить настройки : " + DEFAULT_CRYPTO_PROPERTIES);
            // A missing resource fails with FileNotFoundException. The container cannot be built
            // without this file.
            try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(DEFAULT_CRYPTO_PROPERTIES)) {
                if (in == null) {
                    throw new FileNotFoundException(DEFAULT_CRYPTO_PROPERTIES);
                }
                props.load(in);
            }
            // Each setting takes the property only when it is non-empty and otherwise keeps the
            // field's current value, so storetype falls back to "HDImageStore".
            merlinProvider = StringUtils.isNotEmpty(props.getProperty("org.apache.ws.security.crypto.provider")) ? props.getProperty("org.apache.ws.security.crypto.provider") : merlinProvider;
            storetype = StringUtils.isNotEmpty(props.getProperty("org.apache.ws.security.crypto.merlin.keystore.type")) ? props.getProperty("org.apache.ws.security.crypto.merlin.keystore.type") : storetype;
            defaultKeystore = StringUtils.isNotEmpty(props.getProperty("org.apache.ws.security.crypto.merlin.file")) ? props.getProperty("org.apache.ws.security.crypto.merlin.file") : defaultKeystore;
            alias = StringUtils.isNotEmpty(props.getProperty("org.apache.ws.security.crypto.merlin.keystore.alias")) ? props.getProperty("org.apache.ws.security.crypto.merlin.keystore.alias") : alias;
            String password = props.getProperty("org.apache.ws.security.crypto.merlin.keystore.password");
            LOGGER.debug("Параметры для инициализации CryptoContainer:");
            LOGGER.debug("org.apache.ws.security.crypto.provider=" + merlinProvider);
            LOGGER.debug("org.apache.ws.security.crypto.merlin.keystore.type=" + storetype);
            LOGGER.debug("org.apache.ws.security.crypto.merlin.file=" + defaultKeystore);
            LOGGER.debug("org.apache.ws.security.crypto.merlin.keystore.alias=" + alias);
            // Only whether the password is empty is logged, never its value.
            LOGGER.debug("org.apache.ws.security.crypto.merlin.keystore.password is null=" + StringUtils.isEmpty(password));
            if (password != null)
                this.password = password.toCharArray();
            // The keystore must be loaded before JCP initialisation, and before the decrypt keys
            // are read from it. Any failure here aborts construction, and the singleton is not set.
            loadKeyStore();
            loadDecryptCertificate(props);
            //Инициализация ЭЦП после создания контейнера
            initJCP();
        } catch (FileNotFoundException e) {
            // FileNotFoundException must be caught before IOException because it is a subclass; in
            // both branches the original exception's message is replaced by a fixed one.
            throw new CryptoContainerException(CryptoProErrors.FILE_NOT_FOUND_EXCEPTION.getMessage());
        } catch (IOException e) {
            throw new CryptoContainerException(CryptoProErrors.FILE_READ_EXCEPTION.getMessage());
        } catch (CertificateException | NoSuchAlgorithmException e) {
            throw new CryptoContainerException(e.getMessage());
        } catch (KeyStoreException e) {
            throw new CryptoContainerException(CryptoProErrors.LOAD_KEYSSTORE_EXCEPTION.getMessage());
        }

    }

    /**
     * Method getInstance.
     *
     * @return CryptoContainerLkPu
     * @throws CryptoContainerException
     * @throws UnrecoverableKeyException
     */
    public static CryptoContainerLkPu getInstance() throws CryptoContainerException, UnrecoverableKeyException {
        // Reading the volatile field once into a local spares a second volatile read on the fast
        // path. If the constructor throws, instance stays null and the next call tries again.
        CryptoContainerLkPu localInstance = instance;
        if (localInstance == null) {
            synchronized (CryptoContainerLkPu.class) {
                localInstance = instance;
                if (localInstance == null)
                    instance = localInstance = new CryptoContainerLkPu();
            }
        }
        return localInstance;
    }

    /**
     * Returns true only when the PKIX validator accepts the chain. Every exception inside the try
     * is logged and turns into false, so callers cannot tell an expired certificate from a bad CRL
     * file or an empty anchor set.
     */
    public static boolean validateCertPath(File crlFile, X509Certificate[] certs, X509Certificate[] cacerts, X509Certificate endPointCertificate) throws CRLException, FileNotFoundException, InvalidKeyException, NoSuchProviderException, SignatureException {
        PKIXCertPathValidatorResult bldResult = null;
        List<CertStore> storeCertCRL = null;
        CertStore crlCertStore = null;
        boolean crlIsAdded = false;
        boolean bResult = false;
        try {
            // Создаем фабрику сертификатов.
            CertificateFactory certFactory = CertificateFactory.getInstance("X509");

            // With no CRL file, no CertStore is added and revocation checking stays off.
            if (crlFile != null) {
                LOGGER.debug("check revoked");
                CRL crl;
                try (FileInputStream crlStream = new FileInputStream(crlFile)) {
                    crl = certFactory.generateCRL(crlStream);
                }
                if (crl != null) {
                    LOGGER.debug("get crl");
                    crlCertStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(Collections.singletonList(crl)));
                    for (X509Certificate cert : certs) {
                        // Only logs each certificate's revocation status; the boolean result comes
                        // from the validator's own revocation check, not from this loop.
                        LOGGER.info("" + crl.isRevoked(cert));
                    }
                }
                if (crlCertStore != null) {
                    storeCertCRL = Collections.singletonList(crlCertStore);
                    crlIsAdded = true;
                }
            }

            // Создаем путь из переданных сертификатов.
            List<X509Certificate> certList = Arrays.asList(certs);
            CertPath path = certFactory.generateCertPath(certList);

            // Создаем набор доверенных корневых сертификатов.
            Set<TrustAnchor> trustedAnchors = new HashSet<>();
            // A null cacerts leaves the anchor set empty, and PKIXParameters then throws for an
            // empty set, which the generic catch turns into false.
            if (cacerts != null)
                for (X509Certificate cacert : cacerts) {
                    // Any name constraints extension of the CA certificate, taken out of its octet
                    // string, is passed as the anchor's constraints, so the path is also checked
                    // against it.
                    byte[] nameConstraints = cacert.getExtensionValue("2.5.29.30");
                    TrustAnchor anchor = new TrustAnchor(cacert, nameConstraints == null ? null : ASN1OctetString.getInstance(nameConstraints).getOctets());
                    if (!trustedAnchors.contains(anchor))
                        trustedAnchors.add(anchor);
                }

            // For a single certificate with a single CA, validity dates and the signature are
            // checked directly first; an expired certificate or a bad signature throws here and
            // the method returns false before PKIX runs.
            if (cacerts != null && certs.length == 1 && cacerts.length == 1) {
                certs[0].checkValidity();
                certs[0].verify(cacerts[0].getPublicKey());
            }

            // Параметры проверки: набор доверенных корневых сертификатов
            // и, если он загружен, список отзыва с включенной проверкой.
            PKIXParameters param = new PKIXParameters(trustedAnchors);
            // A null signature provider lets signature checks use the installed providers in their
            // default order.
            param.setSigProvider(null);
            // Revocation checking is enabled only when a CRL store was built, because with it on
            // and no revocation data PKIX validation fails.
            param.setRevocationEnabled(crlIsAdded);
            if (crlIsAdded)
                param.setCertStores(storeCertCRL);
            // When an end-point certificate is given, the chain's target must match that exact
            // certificate.
            if (endPointCertificate != null) {
                X509CertSelector selector = new X509CertSelector();
                selector.setCertificate(endPointCertificate);
                param.setTargetCertConstraints(selector);
            }
            // Sets a process-wide property on every call, letting the built-in PKIX checker fetch
            // CRLs from distribution points named in the certificates.
            System.setProperty("com.sun.security.enableCRLDP", "true");
            // Производим проверку пути до сертификата.
            CertPathValidator certPathValidator = CertPathValidator.getInstance("PKIX");
            // validate throws on any failure, so bResult becomes true only when this line
            // completes.
            bldResult = (PKIXCertPathValidatorResult) certPathValidator.validate(path, param);
            bResult = true;
        } catch (CertPathValidatorException ex) {
            LOGGER.error(ex.toString(), ex);
            LOGGER.debug("Index of certificate that caused exception: " + ex.getIndex());
        } catch (Exception ex) {
            LOGGER.error(ex.toString(), ex);
        }

        // Logs the subject public key algorithm from the result, or null when validation failed.
        LOGGER.debug("Path Validator result (public key algorithm): " + (bldResult != null ? bldResult.getPublicKey().getAlgorithm() : null));
        return bResult;
    }

    /**
     * Method GetPublicKey.
     *
     * @return PublicKey
     * @throws CryptoContainerException from KeyStoreException
     */
    public PublicKey getPublicKey() throws CryptoContainerException {
        // getCertificate returns null when the alias is missing from the store, and then this call
        // throws NullPointerException.
        X509Certificate certificate = getCertificate();
        return certificate.getPublicKey();
    }

    public X509Certificate getCertificate() throws CryptoContainerException {
        try {
            // KeyStore.getCertificate returns null for an unknown alias; an entry that is not
            // X.509 makes the cast throw ClassCastException, which this catch does not handle.
            return (X509Certificate) keyStore.getCertificate(alias);
        } catch (KeyStoreException e) {
            throw new CryptoContainerException(e.getMessage());
        }
    }

    /**
     * Method GetPrivateKey.
     *
     * @return PrivateKey
     * @throws CryptoContainerException
     */
    public PrivateKey getPrivateKey() throws CryptoContainerException {

        try {
            // Uses the main store password for the configured alias; any failure, including a
            // wrong password, is rethrown with only its message.
            return (PrivateKey) keyStore.getKey(alias, password);
        } catch (Exception e) {
            throw new CryptoContainerException(e.getMessage());
        }
    }

    /**
     * No input stream is passed, so the entries come from the store type's provider rather than a
     * file. Calling it again replaces keyStore with a new instance but leaves privateKeyList as it
     * was.
     */
    public synchronized void loadKeyStore() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        LOGGER.debug("Инициализирую контейнер ключей типа " + storetype);
        keyStore = KeyStore.getInstance(storetype);
        LOGGER.debug("Открываю контейнер ключей");
        keyStore.load(null, password);
    }

    /**
     * Returns the internal map itself, so callers can change the keys the container serves.
     */
    public HashMap<BigInteger, PrivateKey> getPrivateKeyList() {
        return privateKeyList;
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    public String getStoretype() {
        return storetype;
    }

    public String getDefaultKeystore() {
        return defaultKeystore;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * Returns the internal array, not a copy.
     */
    public char[] getPassword() {
        return password;
    }

    public String getMerlinProvider() {
        return merlinProvider;
    }

    /**
     * Rebuilds the map from scratch. An alias is loaded only if a non-blank property named after
     * it exists; alias "key1", for example, needs
     * "org.apache.ws.security.crypto.merlin.keystore.password.key1". Aliases without such a
     * property are skipped.
     */
    private synchronized void loadDecryptCertificate(Properties props) throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException {
        LOGGER.debug("Начинаю загружать ключи для расшифровки сообщений");
        Enumeration<String> aliases = keyStore.aliases();
        privateKeyList = new HashMap<>();
        // Logs the Enumeration object itself, not the alias names.
        LOGGER.debug("Available container " + aliases);
        while (aliases.hasMoreElements()) {
            String currentAlias = aliases.nextElement();
            LOGGER.debug("Load cert from container with name " + currentAlias);
            String pwd = props.getProperty("org.apache.ws.security.crypto.merlin.keystore.password." + currentAlias);
            if (StringUtils.isNotBlank(pwd)) {
                X509Certificate cert = (X509Certificate) keyStore.getCertificate(currentAlias);
                // An alias with a password property but no certificate makes cert null and this
                // line throws NullPointerException.
                privateKeyList.put(cert.getSerialNumber(), (PrivateKey) keyStore.getKey(currentAlias, pwd.toCharArray()));
                LOGGER.debug("Loaded cert with serial number " + cert.getSerialNumber());
            }

        }
    }

    /**
     * Returns null when no key was loaded for that serial number.
     */
    public PrivateKey getPrivateKey(BigInteger serialNumber) {
        return privateKeyList.get(serialNumber);
    }

    /**
     * Apache XML security is initialised before the JCP XML signature support, and the
     * isInitialized guard keeps the JCP step from running twice. The property then turns off CRL
     * distribution point fetching for the IBM provider, process-wide.
     */
    private void initJCP() {
        Init.init();
        if (!JCPXMLDSigInit.isInitialized())
            JCPXMLDSigInit.init();
        System.setProperty("com.ibm.security.enableCRLDP", "false");
    }
}
