/*
 * Holds what a SAML login yielded (the subject's name ID, its attributes and the server option
 * that matched) and turns it into a user name. That name is the name ID when the option sets no ID
 * attribute, or else the first value of that attribute; a missing value rejects the request with
 * BadRequestException.
 */
package com.melnevo.core.authenticate.saml;

import jakarta.ws.rs.BadRequestException;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * An internal representation of a user that was authenticated by a remote SAML IdP.
 */
public class SamlUser {
    private final String nameId;
    private final SamlAuthenticationOption samlServer;
    private final Map<String, List<String>> attributes;

    public SamlUser(String nameId, Map<String, List<String>> attributes, SamlAuthenticationOption samlServer) {
        this.nameId = nameId;
        this.samlServer = samlServer;
        this.attributes = attributes;
    }

    public SamlAuthenticationOption getSamlServer() {
        return samlServer;
    }

    public Optional<String> getFirstAttributeValue(String name) {
        return getAttributeValues(name).stream().findFirst();
    }

    /**
     * An unknown attribute name gives an empty list, so getFirstAttributeValue returns an empty
     * Optional instead of failing.
     */
    public List<String> getAttributeValues(String name) {
        return attributes.getOrDefault(name, Collections.emptyList());
    }

    public String getMelnevoUserName() {
        String idAttribute = samlServer.idAttribute;
        if (StringUtils.isEmpty(idAttribute)) {
            return nameId;
        }

        return getFirstAttributeValue(idAttribute).orElseThrow(
                () -> new BadRequestException("SAML response did not contain a value for attribute '" + idAttribute + "'!"));
    }
}
