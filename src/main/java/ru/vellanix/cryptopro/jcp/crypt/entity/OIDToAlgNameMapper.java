/*
 * Translates an OID string into a signature algorithm name using a static table filled once when
 * the class loads.
 */
package ru.vellanix.cryptopro.jcp.crypt.entity;

import java.util.HashMap;
import java.util.Map;

public class OIDToAlgNameMapper {
    private static final Map<String, String> oids = new HashMap<>();

    static {
        oids.put("1.2.643.7.1.1.3.2", "GOST3411WITHECGOST3410-2012-256");
    }

    /**
     * Any OID not in the table gives null.
     */
    public static String mapOIDToName(String oid){
        return oids.get(oid);
    }
}
