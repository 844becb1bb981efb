package ru.vellanix.cryptopro.jcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CryptoContainerHolderTest {

    @TempDir
    Path dir;

    @Test
    void loadsTheDefaultContainerOncePerAlias() throws Exception {
        CryptoContainerHolder holder = new CryptoContainerHolder();
        assertThrows(IllegalStateException.class, holder::init);
        assertNull(holder.getDefaultCryptoContainer());

        TestPki.useStore(dir);
        X509Certificate cert = (X509Certificate) TestPki.container("wrapper", "wrapper-password").getCertificate();
        // Файл доверенных сертификатов из настроек по умолчанию, от рабочего каталога тестов
        TestPki.trustStore(Paths.get("truststore.p12"), "truststore-password", cert);
        holder.setContainerPaths(List.of("wrapper"));
        holder.init();

        assertSame(CryptoContainer.getInstance(), holder.getDefaultCryptoContainer());
        assertEquals(cert, holder.getDefaultCryptoContainer().getCertificate());

        CryptoContainerHolder twice = new CryptoContainerHolder();
        twice.setContainerPaths(List.of("wrapper", "wrapper"));
        assertThrows(IllegalStateException.class, twice::init);
    }
}
