/*
 * Declares the client-side contract for a SOAP security service. Each method maps, through JAX-WS
 * document/literal wrapped binding, to one operation: its arguments are packed into a request
 * wrapper element, and its result is unpacked from a response wrapper. Callers get an
 * implementation as a dynamic proxy from SecurityWebServiceService.getSecurityWebService, and each
 * call becomes one blocking remote exchange. No method declares checked exceptions, so transport
 * errors and SOAP faults surface as unchecked WebServiceException or its subclasses.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_types.ProductLicense;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.ws.RequestWrapper;
import jakarta.xml.ws.ResponseWrapper;

import java.util.List;

/**
 * The service namespace here differs from the one used by every wrapper, parameter and result
 * below, and both must match the server's WSDL. XmlSeeAlso lists three ObjectFactory registries so
 * JAXB can bind the wrapper classes, which never appear in the method signatures.
 */
@WebService(targetNamespace = "http://ws.polarion.com/SecurityWebService", name = "SecurityWebService")
@XmlSeeAlso({com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl.ObjectFactory.class, ObjectFactory.class, com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_types.ObjectFactory.class})
public interface SecurityWebService {
    // Sends uri and key as children of a canModifyKey element and returns the boolean read from
    // canModifyKeyReturn. The WebParam names decide which element each string lands in, so
    // swapping the two String arguments at a call site silently asks about a different uri and
    // key.
    @WebMethod
    @WebResult(name = "canModifyKeyReturn", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl")
    @RequestWrapper(localName = "canModifyKey", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl.CanModifyKey")
    @ResponseWrapper(localName = "canModifyKeyResponse", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl.CanModifyKeyResponse")
    boolean canModifyKey(@WebParam(name = "uri", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl")
                         String uri, @WebParam(name = "key", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl")
                         String key);

    // Has the same uri-and-key shape as canModifyKey. Only the wrapper element and wrapper classes
    // differ, so the server tells the two operations apart solely by the canAddElementToKey local
    // name.
    @WebMethod
    @WebResult(name = "canAddElementToKeyReturn", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl")
    @RequestWrapper(localName = "canAddElementToKey", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl.CanAddElementToKey")
    @ResponseWrapper(localName = "canAddElementToKeyResponse", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl.CanAddElementToKeyResponse")
    boolean canAddElementToKey(@WebParam(name = "uri", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl")
                               String uri, @WebParam(name = "key", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl")
                               String key);

    // Takes no arguments, yet still sends an empty getProductLicense wrapper element. The reply's
    // getProductLicenseReturn element is unmarshalled into a ProductLicense from the types
    // package, which is why that package's ObjectFactory appears in XmlSeeAlso.
    @WebMethod
    @WebResult(name = "getProductLicenseReturn", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl")
    @RequestWrapper(localName = "getProductLicense", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl.GetProductLicense")
    @ResponseWrapper(localName = "getProductLicenseResponse", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl.GetProductLicenseResponse")
    ProductLicense getProductLicense();

    // Each String in the returned list comes from one getContextRolesForUserReturn element in the
    // response wrapper. Unlike getContextRoles, this variant also sends a userId ahead of the
    // location.
    @WebMethod
    @WebResult(name = "getContextRolesForUserReturn", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl")
    @RequestWrapper(localName = "getContextRolesForUser", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl.GetContextRolesForUser")
    @ResponseWrapper(localName = "getContextRolesForUserResponse", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl.GetContextRolesForUserResponse")
    List<String> getContextRolesForUser(@WebParam(name = "userId", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl")
                                        String userId, @WebParam(name = "location", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl")
                                        String location);

    // Sends only permission and projectId, with no user id, unlike hasPermission, which puts an
    // explicit userId ahead of the same pair. The boolean comes from
    // hasCurrentUserPermissionReturn.
    @WebMethod
    @WebResult(name = "hasCurrentUserPermissionReturn", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl")
    @RequestWrapper(localName = "hasCurrentUserPermission", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl.HasCurrentUserPermission")
    @ResponseWrapper(localName = "hasCurrentUserPermissionResponse", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl.HasCurrentUserPermissionResponse")
    boolean hasCurrentUserPermission(@WebParam(name = "permission", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl")
                                     String permission, @WebParam(name = "projectId", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl")
                                     String projectId);

    // Belongs with canReadKey, canModifyKey and canAddElementToKey. All four send the same uri and
    // key pair and differ only in operation name, so code that chooses between them must change
    // the method it calls, not its arguments.
    @WebMethod
    @WebResult(name = "canRemoveElementFromKeyReturn", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl")
    @RequestWrapper(localName = "canRemoveElementFromKey", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl.CanRemoveElementFromKey")
    @ResponseWrapper(localName = "canRemoveElementFromKeyResponse", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl.CanRemoveElementFromKeyResponse")
    boolean canRemoveElementFromKey(@WebParam(name = "uri", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl")
                                    String uri, @WebParam(name = "key", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl")
                                    String key);

    // Has no WebResult because the operation returns nothing. It carries no Oneway annotation, so
    // it is still request-response: the call blocks until the empty updateUserAccountVaultResponse
    // arrives or a fault is raised. vaultKey, userName and password are sent as three string
    // elements in that order.
    @WebMethod
    @RequestWrapper(localName = "updateUserAccountVault", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl.UpdateUserAccountVault")
    @ResponseWrapper(localName = "updateUserAccountVaultResponse", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl.UpdateUserAccountVaultResponse")
    void updateUserAccountVault(@WebParam(name = "vaultKey", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl")
                                String vaultKey, @WebParam(name = "userName", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl")
                                String userName, @WebParam(name = "password", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl")
                                String password);

    // Takes only a uri, like canReadInstance and canModifyInstance, whereas the key operations add
    // a key argument. The answer is the boolean in canDeleteInstanceReturn.
    @WebMethod
    @WebResult(name = "canDeleteInstanceReturn", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl")
    @RequestWrapper(localName = "canDeleteInstance", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl.CanDeleteInstance")
    @ResponseWrapper(localName = "canDeleteInstanceResponse", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl.CanDeleteInstanceResponse")
    boolean canDeleteInstance(@WebParam(name = "uri", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl")
                              String uri);

    // Pairs with canReadInstance: this one names both a uri and a key, while canReadInstance names
    // only the uri. Each unwraps a boolean from its own Return element.
    @WebMethod
    @WebResult(name = "canReadKeyReturn", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl")
    @RequestWrapper(localName = "canReadKey", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl.CanReadKey")
    @ResponseWrapper(localName = "canReadKeyResponse", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl.CanReadKeyResponse")
    boolean canReadKey(@WebParam(name = "uri", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl")
                       String uri, @WebParam(name = "key", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl")
                       String key);

    // Sends the token string as the only child of getUserFromToken and returns the String in
    // getUserFromTokenReturn. That result has the same type as the userId arguments taken by
    // hasPermission, getRolesForUser and getContextRolesForUser.
    @WebMethod
    @WebResult(name = "getUserFromTokenReturn", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl")
    @RequestWrapper(localName = "getUserFromToken", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl.GetUserFromToken")
    @ResponseWrapper(localName = "getUserFromTokenResponse", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl.GetUserFromTokenResponse")
    String getUserFromToken(@WebParam(name = "token", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl")
                            String token);

    // Sends one uri and returns the String in getLocationForURIReturn. Its type matches the
    // location argument of getContextRoles, getRolesForUser and getContextRolesForUser.
    @WebMethod
    @WebResult(name = "getLocationForURIReturn", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl")
    @RequestWrapper(localName = "getLocationForURI", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl.GetLocationForURI")
    @ResponseWrapper(localName = "getLocationForURIResponse", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl.GetLocationForURIResponse")
    String getLocationForURI(@WebParam(name = "uri", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl")
                             String uri);

    // Sends only a location. Of the four role operations, this one and getGlobalRoles take no
    // userId, and getGlobalRoles takes no location either.
    @WebMethod
    @WebResult(name = "getContextRolesReturn", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl")
    @RequestWrapper(localName = "getContextRoles", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl.GetContextRoles")
    @ResponseWrapper(localName = "getContextRolesResponse", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl.GetContextRolesResponse")
    List<String> getContextRoles(@WebParam(name = "location", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl")
                                 String location);

    // Takes a single uri and returns the boolean in canReadInstanceReturn. With canModifyInstance
    // and canDeleteInstance it forms the uri-only checks, while canCreateInstances takes a
    // prototype and projectId instead of a uri.
    @WebMethod
    @WebResult(name = "canReadInstanceReturn", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl")
    @RequestWrapper(localName = "canReadInstance", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl.CanReadInstance")
    @ResponseWrapper(localName = "canReadInstanceResponse", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl.CanReadInstanceResponse")
    boolean canReadInstance(@WebParam(name = "uri", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl")
                            String uri);

    // Has the same userId and location parameters as getContextRolesForUser but its own
    // getRolesForUser wrapper, so the server tells the two apart only by operation element. The
    // result list is built from the repeated getRolesForUserReturn elements.
    @WebMethod
    @WebResult(name = "getRolesForUserReturn", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl")
    @RequestWrapper(localName = "getRolesForUser", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl.GetRolesForUser")
    @ResponseWrapper(localName = "getRolesForUserResponse", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl.GetRolesForUserResponse")
    List<String> getRolesForUser(@WebParam(name = "userId", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl")
                                 String userId, @WebParam(name = "location", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl")
                                 String location);

    // The only three-argument boolean check: userId, permission and projectId are sent in that
    // element order. The leading userId is what sets it apart from hasCurrentUserPermission.
    @WebMethod
    @WebResult(name = "hasPermissionReturn", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl")
    @RequestWrapper(localName = "hasPermission", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl.HasPermission")
    @ResponseWrapper(localName = "hasPermissionResponse", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl.HasPermissionResponse")
    boolean hasPermission(@WebParam(name = "userId", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl")
                          String userId, @WebParam(name = "permission", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl")
                          String permission, @WebParam(name = "projectId", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl")
                          String projectId);

    // Takes no arguments, so the request is an empty getGlobalRoles element. Each String in the
    // returned list comes from one getGlobalRolesReturn element.
    @WebMethod
    @WebResult(name = "getGlobalRolesReturn", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl")
    @RequestWrapper(localName = "getGlobalRoles", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl.GetGlobalRoles")
    @ResponseWrapper(localName = "getGlobalRolesResponse", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl.GetGlobalRolesResponse")
    List<String> getGlobalRoles();

    // Unlike the other instance checks, it carries no uri. It sends prototype and projectId and
    // returns the boolean from canCreateInstancesReturn.
    @WebMethod
    @WebResult(name = "canCreateInstancesReturn", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl")
    @RequestWrapper(localName = "canCreateInstances", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl.CanCreateInstances")
    @ResponseWrapper(localName = "canCreateInstancesResponse", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl.CanCreateInstancesResponse")
    boolean canCreateInstances(@WebParam(name = "prototype", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl")
                               String prototype, @WebParam(name = "projectId", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl")
                               String projectId);

    // A uri-only check like canReadInstance and canDeleteInstance. Each of these names its own
    // request and response wrapper classes, so a new operation here also needs both wrapper
    // classes in the impl package.
    @WebMethod
    @WebResult(name = "canModifyInstanceReturn", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl")
    @RequestWrapper(localName = "canModifyInstance", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl.CanModifyInstance")
    @ResponseWrapper(localName = "canModifyInstanceResponse", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl.CanModifyInstanceResponse")
    boolean canModifyInstance(@WebParam(name = "uri", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl")
                              String uri);

    // Sends one addonId and returns the boolean from hasAddonLicenseReturn. Its license
    // counterpart getProductLicense takes no arguments.
    @WebMethod
    @WebResult(name = "hasAddonLicenseReturn", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl")
    @RequestWrapper(localName = "hasAddonLicense", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl.HasAddonLicense")
    @ResponseWrapper(localName = "hasAddonLicenseResponse", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl.HasAddonLicenseResponse")
    boolean hasAddonLicense(@WebParam(name = "addonId", targetNamespace = "http://ws.polarion.com/SecurityWebService-impl")
                            String addonId);

}
