package ru.vellanix.cryptopro.jcp;

import java.security.UnrecoverableKeyException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.vellanix.cryptopro.jcp.crypt.CryptoContainerException;

/**
 * Collects containers by their alias so that each alias is loaded only once.
 */
public class CryptoContainerHolder {

  private List<String> containerPaths;

    private Map<String, CryptoContainer> containers = new HashMap<>();

    public CryptoContainerHolder() {
    }

    /**
     * setContainerPaths must be called first, or this throws IllegalStateException. Every
     * iteration takes the shared singleton. An alias that is already present raises
     * IllegalStateException naming the logger to turn on for debugging.
     */
    public void init() throws UnrecoverableKeyException, CryptoContainerException {
        if (containerPaths == null){
            throw new IllegalStateException();
        }

        for (int i = 0; i < containerPaths.size(); i++) {

            CryptoContainer instance = CryptoContainer.getInstance();

            final String alias = instance.getAlias();
            if (containers.containsKey(alias)) {
                throw new IllegalStateException("Certificate alias = " + alias + " already loaded. Enable debug: " + CryptoContainer.LOGGER.getName());
            }

            containers.put(alias, instance);
        }

    }

    /**
     * @param containerPaths list of paths to crypto containers
     */
    public void setContainerPaths(List<String> containerPaths) {
        this.containerPaths = containerPaths;
    }

    /**
     * @return the container loaded by init, or null before init.
     */
    public CryptoContainer getDefaultCryptoContainer(){
        return containers.values().stream().findFirst().orElse(null);
    }


}
