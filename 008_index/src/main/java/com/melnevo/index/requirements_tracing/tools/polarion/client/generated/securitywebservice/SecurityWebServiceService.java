/*
 * Builds the JAX-WS Service that hands out SecurityWebService proxies. A static block converts a
 * fixed file URL into WSDL_LOCATION once per class load; if that fails it logs and leaves the
 * value null. Constructors either use that default location and the SERVICE name or take the
 * caller's WSDL URL, service name and features. getSecurityWebService then asks the Service for a
 * port bound to the SecurityWebService port name.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice;

import jakarta.xml.ws.Service;
import jakarta.xml.ws.WebEndpoint;
import jakarta.xml.ws.WebServiceClient;
import jakarta.xml.ws.WebServiceFeature;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

@WebServiceClient(name = "SecurityWebServiceService", wsdlLocation = "file:/builds/example-org/melnevo/melnevo/server/com.melnevo.index/src/main/resources/wsdl/polarion/SecurityWebService.wsdl", targetNamespace = "http://ws.polarion.com/SecurityWebService")
public class SecurityWebServiceService
        extends Service {

    /**
     * This is null when the static block's conversion fails, and the no-argument and features-only
     * constructors pass it on unchanged.
     */
    public final static URL WSDL_LOCATION;
    public final static QName SERVICE = new QName("http://ws.polarion.com/SecurityWebService", "SecurityWebServiceService");
    /**
     * This port QName's local part matches the endpoint name on getSecurityWebService. The field
     * shares the interface's simple name, so in getPort the first argument is this QName while
     * SecurityWebService.class names the interface.
     */
    public final static QName SecurityWebService = new QName("http://ws.polarion.com/SecurityWebService", "SecurityWebService");

    static {
        URL url = null;
        try {
            url = URI.create("file:/builds/example-org/melnevo/melnevo/server/com.melnevo.index/src/main/resources/wsdl/polarion/SecurityWebService.wsdl").toURL();
        } catch (MalformedURLException e) {
            // Only a malformed URL is caught and logged, at INFO. An IllegalArgumentException from
            // URI.create is not caught here and would fail class initialisation.
            Logger.getLogger(SecurityWebServiceService.class.getName()).log(Level.INFO, "Can not initialize the default wsdl from {0}", "file:/builds/example-org/melnevo/melnevo/server/com.melnevo.index/src/main/resources/wsdl/polarion/SecurityWebService.wsdl");
        }
        WSDL_LOCATION = url;
    }

    public SecurityWebServiceService(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    public SecurityWebServiceService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public SecurityWebServiceService() {
        super(WSDL_LOCATION, SERVICE);
    }

    public SecurityWebServiceService(WebServiceFeature... features) {
        super(WSDL_LOCATION, SERVICE, features);
    }

    public SecurityWebServiceService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, SERVICE, features);
    }

    public SecurityWebServiceService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    @WebEndpoint(name = "SecurityWebService")
    public SecurityWebService getSecurityWebService() {
        // The endpoint address comes from the WSDL's port unless the caller sets
        // BindingProvider.ENDPOINT_ADDRESS_PROPERTY on the returned proxy's request context.
        return super.getPort(SecurityWebService, SecurityWebService.class);
    }

    @WebEndpoint(name = "SecurityWebService")
    public SecurityWebService getSecurityWebService(WebServiceFeature... features) {
        // Does the same lookup, but these features apply to this proxy only, whereas features
        // passed to the constructors apply to the whole Service.
        return super.getPort(SecurityWebService, SecurityWebService.class, features);
    }

}
