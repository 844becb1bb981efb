/*
 * Checks that CryptoContainerHolder needs container paths before init, loads one container per
 * settings file, takes the first file as the default, and rejects a settings file that is listed
 * twice.
 */
package ru.vellanix.cryptopro.jcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CryptoContainerHolderTest {

    @TempDir
    Path dir;

    /** Файл настроек контейнера с алиасом alias, как ibs-util-cryptopro-jcp-wrapper.properties. */
    private String settings(String alias, X509Certificate trusted) throws Exception {
        // Each settings file gets its own PKCS12 trust store, which holds the container's
        // certificate under alias ca.
        TestPki.trustStore(dir.resolve(alias + ".p12"), "trust-password", trusted);
        String prefix = "org.apache.ws.security.crypto.merlin.";
        // The password follows the alias-password pattern used when the container was created; the
        // method returns the written file's path as text.
        return Files.writeString(dir.resolve(alias + ".properties"), prefix + "keystore.type=HDImageStore\n"
                + prefix + "keystore.alias=" + alias + "\n" + prefix + "keystore.password=" + alias + "-password\n"
                + prefix + "truststore.file=" + dir.resolve(alias + ".p12") + "\n"
                + prefix + "truststore.type=PKCS12\n" + prefix + "truststore.password=trust-password\n").toString();
    }

    @Test
    void loadsOneContainerPerSettingsFileAndAliasOnce() throws Exception {
        CryptoContainerHolder holder = new CryptoContainerHolder();
        // Without paths, init fails with IllegalStateException and there is no default container.
        assertThrows(IllegalStateException.class, holder::init);
        assertNull(holder.getDefaultCryptoContainer());

        TestPki.useStore(dir.resolve("store"));
        X509Certificate first = (X509Certificate) TestPki.container("first", "first-password").getCertificate();
        X509Certificate second = (X509Certificate) TestPki.container("second", "second-password").getCertificate();
        String firstSettings = settings("first", first);
        holder.setContainerPaths(List.of(firstSettings, settings("second", second)));
        holder.init();

        // The default is the container of the first listed settings file.
        assertEquals(first, holder.getDefaultCryptoContainer().getCertificate());

        CryptoContainerHolder twice = new CryptoContainerHolder();
        twice.setContainerPaths(List.of(firstSettings, firstSettings));
        // The same file twice means the same alias twice, and init rejects it.
        assertThrows(IllegalStateException.class, twice::init);
    }
}
