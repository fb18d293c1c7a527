package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl;

import jakarta.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {


    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link CanAddElementToKey }
     * 
     */
    public CanAddElementToKey createCanAddElementToKey() {
        // The @XmlRegistry annotation lets a JAXBContext built for this package find every element
        // class through these factory methods, so a class with no method here is not known to that
        // context.
        return new CanAddElementToKey();
    }

    /**
     * Create an instance of {@link CanAddElementToKeyResponse }
     * 
     */
    public CanAddElementToKeyResponse createCanAddElementToKeyResponse() {
        // Each request type is paired with its Response type; both must be listed for a call to
        // marshal and unmarshal.
        return new CanAddElementToKeyResponse();
    }

    /**
     * Create an instance of {@link CanCreateInstances }
     * 
     */
    public CanCreateInstances createCanCreateInstances() {
        return new CanCreateInstances();
    }

    /**
     * Create an instance of {@link CanCreateInstancesResponse }
     * 
     */
    public CanCreateInstancesResponse createCanCreateInstancesResponse() {
        return new CanCreateInstancesResponse();
    }

    /**
     * Create an instance of {@link CanDeleteInstance }
     * 
     */
    public CanDeleteInstance createCanDeleteInstance() {
        return new CanDeleteInstance();
    }

    /**
     * Create an instance of {@link CanDeleteInstanceResponse }
     * 
     */
    public CanDeleteInstanceResponse createCanDeleteInstanceResponse() {
        return new CanDeleteInstanceResponse();
    }

    /**
     * Create an instance of {@link CanModifyInstance }
     * 
     */
    public CanModifyInstance createCanModifyInstance() {
        return new CanModifyInstance();
    }

    /**
     * Create an instance of {@link CanModifyInstanceResponse }
     * 
     */
    public CanModifyInstanceResponse createCanModifyInstanceResponse() {
        return new CanModifyInstanceResponse();
    }

    /**
     * Create an instance of {@link CanModifyKey }
     * 
     */
    public CanModifyKey createCanModifyKey() {
        return new CanModifyKey();
    }

    /**
     * Create an instance of {@link CanModifyKeyResponse }
     * 
     */
    public CanModifyKeyResponse createCanModifyKeyResponse() {
        return new CanModifyKeyResponse();
    }

    /**
     * Create an instance of {@link CanReadInstance }
     * 
     */
    public CanReadInstance createCanReadInstance() {
        return new CanReadInstance();
    }

    /**
     * Create an instance of {@link CanReadInstanceResponse }
     * 
     */
    public CanReadInstanceResponse createCanReadInstanceResponse() {
        return new CanReadInstanceResponse();
    }

    /**
     * Create an instance of {@link CanReadKey }
     * 
     */
    public CanReadKey createCanReadKey() {
        return new CanReadKey();
    }

    /**
     * Create an instance of {@link CanReadKeyResponse }
     * 
     */
    public CanReadKeyResponse createCanReadKeyResponse() {
        return new CanReadKeyResponse();
    }

    /**
     * Create an instance of {@link CanRemoveElementFromKey }
     * 
     */
    public CanRemoveElementFromKey createCanRemoveElementFromKey() {
        return new CanRemoveElementFromKey();
    }

    /**
     * Create an instance of {@link CanRemoveElementFromKeyResponse }
     * 
     */
    public CanRemoveElementFromKeyResponse createCanRemoveElementFromKeyResponse() {
        return new CanRemoveElementFromKeyResponse();
    }

    /**
     * Create an instance of {@link GetContextRoles }
     * 
     */
    public GetContextRoles createGetContextRoles() {
        // Factory methods only call the no-arg constructor; fields stay unset until the caller
        // fills them.
        return new GetContextRoles();
    }

    /**
     * Create an instance of {@link GetContextRolesResponse }
     * 
     */
    public GetContextRolesResponse createGetContextRolesResponse() {
        return new GetContextRolesResponse();
    }

    /**
     * Create an instance of {@link GetContextRolesForUser }
     * 
     */
    public GetContextRolesForUser createGetContextRolesForUser() {
        return new GetContextRolesForUser();
    }

    /**
     * Create an instance of {@link GetContextRolesForUserResponse }
     * 
     */
    public GetContextRolesForUserResponse createGetContextRolesForUserResponse() {
        return new GetContextRolesForUserResponse();
    }

    /**
     * Create an instance of {@link GetGlobalRoles }
     * 
     */
    public GetGlobalRoles createGetGlobalRoles() {
        return new GetGlobalRoles();
    }

    /**
     * Create an instance of {@link GetGlobalRolesResponse }
     * 
     */
    public GetGlobalRolesResponse createGetGlobalRolesResponse() {
        return new GetGlobalRolesResponse();
    }

    /**
     * Create an instance of {@link GetLocationForURI }
     * 
     */
    public GetLocationForURI createGetLocationForURI() {
        return new GetLocationForURI();
    }

    /**
     * Create an instance of {@link GetLocationForURIResponse }
     * 
     */
    public GetLocationForURIResponse createGetLocationForURIResponse() {
        return new GetLocationForURIResponse();
    }

    /**
     * Create an instance of {@link GetProductLicense }
     * 
     */
    public GetProductLicense createGetProductLicense() {
        return new GetProductLicense();
    }

    /**
     * Create an instance of {@link GetProductLicenseResponse }
     * 
     */
    public GetProductLicenseResponse createGetProductLicenseResponse() {
        return new GetProductLicenseResponse();
    }

    /**
     * Create an instance of {@link GetRolesForUser }
     * 
     */
    public GetRolesForUser createGetRolesForUser() {
        return new GetRolesForUser();
    }

    /**
     * Create an instance of {@link GetRolesForUserResponse }
     * 
     */
    public GetRolesForUserResponse createGetRolesForUserResponse() {
        // The returned object's role list starts as null and is created on first access through
        // its getter.
        return new GetRolesForUserResponse();
    }

    /**
     * Create an instance of {@link GetUserFromToken }
     * 
     */
    public GetUserFromToken createGetUserFromToken() {
        return new GetUserFromToken();
    }

    /**
     * Create an instance of {@link GetUserFromTokenResponse }
     * 
     */
    public GetUserFromTokenResponse createGetUserFromTokenResponse() {
        return new GetUserFromTokenResponse();
    }

    /**
     * Create an instance of {@link HasAddonLicense }
     * 
     */
    public HasAddonLicense createHasAddonLicense() {
        return new HasAddonLicense();
    }

    /**
     * Create an instance of {@link HasAddonLicenseResponse }
     * 
     */
    public HasAddonLicenseResponse createHasAddonLicenseResponse() {
        // Boolean fields of new response objects start as false.
        return new HasAddonLicenseResponse();
    }

    /**
     * Create an instance of {@link HasCurrentUserPermission }
     * 
     */
    public HasCurrentUserPermission createHasCurrentUserPermission() {
        return new HasCurrentUserPermission();
    }

    /**
     * Create an instance of {@link HasCurrentUserPermissionResponse }
     * 
     */
    public HasCurrentUserPermissionResponse createHasCurrentUserPermissionResponse() {
        return new HasCurrentUserPermissionResponse();
    }

    /**
     * Create an instance of {@link HasPermission }
     * 
     */
    public HasPermission createHasPermission() {
        return new HasPermission();
    }

    /**
     * Create an instance of {@link HasPermissionResponse }
     * 
     */
    public HasPermissionResponse createHasPermissionResponse() {
        return new HasPermissionResponse();
    }

    /**
     * Create an instance of {@link UpdateUserAccountVault }
     * 
     */
    public UpdateUserAccountVault createUpdateUserAccountVault() {
        return new UpdateUserAccountVault();
    }

    /**
     * Create an instance of {@link UpdateUserAccountVaultResponse }
     * 
     */
    public UpdateUserAccountVaultResponse createUpdateUserAccountVaultResponse() {
        // This response type has no fields, so the instance only marks that the call succeeded.
        return new UpdateUserAccountVaultResponse();
    }

}
