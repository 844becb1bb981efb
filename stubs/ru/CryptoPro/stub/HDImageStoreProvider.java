/*
 * Стенд-ин (stand-in) для хранилища ключей HDImageStore из CryptoPro JCP, не для промышленной
 * среды. Контейнеры хранятся в папке, заданной системным свойством hdimage.store.dir
 * (по умолчанию ~/.hdimage), в файле PKCS12 стандартного KeyStore JDK. Сертификаты читаются
 * без пароля, закрытый ключ - только со своим паролем.
 */
package ru.CryptoPro.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

public final class HDImageStoreProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public HDImageStoreProvider() {
        super("HDImageStoreStub", "1.0", "Stand-in HDImageStore key store");
        put("KeyStore.HDImageStore", HDImageStore.class.getName());
    }

    public static final class HDImageStore extends KeyStoreSpi {

        /** Пароль файла-хранилища: защищает сертификаты на диске, ключи защищены своими паролями. */
        private static final char[] STORAGE_PASSWORD = "HDImageStore".toCharArray();

        private final KeyStore storage;

        public HDImageStore() throws KeyStoreException {
            storage = KeyStore.getInstance("PKCS12");
        }

        private static Path file() {
            return Paths.get(System.getProperty("hdimage.store.dir", System.getProperty("user.home") + "/.hdimage"), "containers.p12");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
            Path file = file();
            if (Files.exists(file)) {
                try (InputStream in = Files.newInputStream(file)) {
                    storage.load(in, STORAGE_PASSWORD);
                }
            } else {
                storage.load(null, null);
            }
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
            Files.createDirectories(file().getParent());
            try (OutputStream out = Files.newOutputStream(file())) {
                storage.store(out, STORAGE_PASSWORD);
            } catch (KeyStoreException e) {
                throw new IOException(e);
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
            try {
                return storage.getKey(alias, password);
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return call(() -> storage.getCertificateChain(alias));
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return call(() -> storage.getCertificate(alias));
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return call(() -> storage.getCreationDate(alias));
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            storage.setKeyEntry(alias, key, password, chain);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            storage.setKeyEntry(alias, key, chain);
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            storage.setCertificateEntry(alias, cert);
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            storage.deleteEntry(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return call(storage::aliases);
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return call(() -> storage.containsAlias(alias));
        }

        @Override
        public int engineSize() {
            return call(storage::size);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return call(() -> storage.isKeyEntry(alias));
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return call(() -> storage.isCertificateEntry(alias));
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return call(() -> storage.getCertificateAlias(cert));
        }

        private interface StorageCall<T> {
            T run() throws GeneralSecurityException;
        }

        /** KeyStore бросает KeyStoreException только до load, а KeyStore вызывает этот класс только после load. */
        private static <T> T call(StorageCall<T> call) {
            try {
                return call.run();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
