package ru.vellanix.cryptopro.jcp;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.UnrecoverableKeyException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import ru.vellanix.cryptopro.jcp.crypt.CryptoContainerException;

/**
 * Collects containers by their alias so that each alias is loaded only once.
 */
public class CryptoContainerHolder {

  private List<String> containerPaths;

    private Map<String, CryptoContainer> containers = new LinkedHashMap<>();

    public CryptoContainerHolder() {
    }

    /**
     * setContainerPaths must be called first, or this throws IllegalStateException. Every path
     * names a settings file like DEFAULT_CRYPTO_PROPERTIES, and a container is built from it. An
     * alias that is already present raises IllegalStateException naming the logger to turn on for
     * debugging.
     */
    public void init() throws UnrecoverableKeyException, CryptoContainerException {
        if (containerPaths == null){
            throw new IllegalStateException();
        }

        for (int i = 0; i < containerPaths.size(); i++) {

            Properties props = new Properties();
            try (InputStream in = new FileInputStream(containerPaths.get(i))) {
                props.load(in);
            } catch (IOException e) {
                throw new CryptoContainerException(e.getMessage());
            }
            CryptoContainer instance = new CryptoContainer(props);

            final String alias = instance.getAlias();
            if (containers.containsKey(alias)) {
                throw new IllegalStateException("Certificate alias = " + alias + " already loaded. Enable debug: " + CryptoContainer.LOGGER.getName());
            }

            containers.put(alias, instance);
        }

    }

    /**
     * @param containerPaths list of paths to the settings files of crypto containers
     */
    public void setContainerPaths(List<String> containerPaths) {
        this.containerPaths = containerPaths;
    }

    /**
     * @return the container loaded by init from the first path, or null before init.
     */
    public CryptoContainer getDefaultCryptoContainer(){
        return containers.values().stream().findFirst().orElse(null);
    }


}
