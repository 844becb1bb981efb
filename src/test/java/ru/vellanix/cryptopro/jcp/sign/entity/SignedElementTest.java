/*
 * Checks how SignedElement classifies a reference URI as an organisation signature and how it
 * orders elements by URI, plus one OIDToAlgNameMapper lookup.
 */
package ru.vellanix.cryptopro.jcp.sign.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.vellanix.cryptopro.jcp.crypt.entity.OIDToAlgNameMapper;

class SignedElementTest {

    /**
     * Only the URI matters for these checks, so every other constructor argument is null or zero.
     */
    private static SignedElement element(String uri) {
        return new SignedElement(uri, null, 0, null, null, null, null);
    }

    @Test
    void recognisesOrganisationSignaturesAndSortsByUri() {
        // OGRN_, REGNO_ and ELN_ prefixes count as organisation signatures, and the REGNO_ case
        // shows a leading # is not required; SNILS_, a bare number and short text do not count.
        assertTrue(element("#OGRN_1027700132195").isOrgSign());
        assertTrue(element("REGNO_12345").isOrgSign());
        assertTrue(element("#ELN_123456789012").isOrgSign());
        assertFalse(element("#SNILS_12345678901").isOrgSign());
        assertFalse(element("#123456789012345").isOrgSign());
        assertFalse(element("#ab").isOrgSign());

        // The expected order is plain string order of the URIs, so "#A" sorts before "#B" and
        // "#C".
        List<SignedElement> elements = new ArrayList<>(List.of(element("#C"), element("#A"), element("#B")));
        Collections.sort(elements);
        assertEquals(List.of("#A", "#B", "#C"), elements.stream().map(SignedElement::getURI).toList());
    }

    @Test
    void mapsGostSignatureOidToItsName() {
        assertEquals("GOST3411WITHECGOST3410-2012-256", OIDToAlgNameMapper.mapOIDToName("1.2.643.7.1.1.3.2"));
        // An OID with no mapping gives null rather than an exception.
        assertNull(OIDToAlgNameMapper.mapOIDToName("1.2.840.113549.1.1.11"));
    }
}
