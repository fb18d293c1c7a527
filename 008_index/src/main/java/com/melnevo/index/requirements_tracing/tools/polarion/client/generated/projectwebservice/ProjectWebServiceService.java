/*
 * Builds proxies for the ProjectWebService interface. The static block resolves a default WSDL URL
 * once, when the class loads. A caller first uses a constructor, which takes either that default
 * or its own WSDL location, service name and features. It then calls getProjectWebService, which
 * asks the base Service for the port with the fixed name, typed to the interface.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice;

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

/**
 * SOAP service client for the Polarion project web service.
 */
@WebServiceClient(name = "ProjectWebServiceService", targetNamespace = "http://ws.polarion.com/ProjectWebService", wsdlLocation = "file:/builds/cqse/melnevo/melnevo/server/com.melnevo.index/src/main/resources/wsdl/polarion/ProjectWebService.wsdl")
public class ProjectWebServiceService
    extends Service
{

    /**
     * Holds null when the fixed file location cannot be turned into a URL. The constructors
     * without a location then pass null to Service.
     */
    public static final URL WSDL_LOCATION;
    /**
     * Qualified service name that must match the service element in the WSDL. Only the
     * constructors without a serviceName argument use it.
     */
    public static final QName SERVICE = new QName("http://ws.polarion.com/ProjectWebService", "ProjectWebServiceService");
    /**
     * Port name. Because a field and the interface share this name, an unqualified
     * ProjectWebService used as an expression means this field, while ProjectWebService.class
     * means the interface.
     */
    public static final QName ProjectWebService = new QName("http://ws.polarion.com/ProjectWebService", "ProjectWebService");
    static {
        URL url = null;
        try {
            // Only the MalformedURLException from toURL is caught below. A syntax error in
            // URI.create throws an IllegalArgumentException and would fail class loading.
            url = URI.create("file:/builds/cqse/melnevo/melnevo/server/com.melnevo.index/src/main/resources/wsdl/polarion/ProjectWebService.wsdl").toURL();
        } catch (MalformedURLException e) {
            // Logs at INFO and goes on with url still null, so loading this class does not fail.
            Logger.getLogger(ProjectWebServiceService.class.getName())
                .log(Level.INFO, "Can not initialize the default wsdl from {0}", "file:/builds/cqse/melnevo/melnevo/server/com.melnevo.index/src/main/resources/wsdl/polarion/ProjectWebService.wsdl");
        }
        // A static final field must be assigned exactly once, so it is set after the try block on
        // both paths.
        WSDL_LOCATION = url;
    }

    public ProjectWebServiceService(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    public ProjectWebServiceService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    /**
     * Uses the static default location and service name, so this constructor depends on
     * WSDL_LOCATION being non-null.
     */
    public ProjectWebServiceService() {
        super(WSDL_LOCATION, SERVICE);
    }

    public ProjectWebServiceService(WebServiceFeature ... features) {
        super(WSDL_LOCATION, SERVICE, features);
    }

    public ProjectWebServiceService(URL wsdlLocation, WebServiceFeature ... features) {
        super(wsdlLocation, SERVICE, features);
    }

    /**
     * The fullest constructor: caller-chosen WSDL, service name and features, all passed unchanged
     * to Service.
     */
    public ProjectWebServiceService(URL wsdlLocation, QName serviceName, WebServiceFeature ... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns ProjectWebService
     */
    @WebEndpoint(name = "ProjectWebService")
    public ProjectWebService getProjectWebService() {
        // Asks the base Service for a dynamic proxy for the named port, typed to the interface.
        return super.getPort(ProjectWebService, ProjectWebService.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link jakarta.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns ProjectWebService
     */
    @WebEndpoint(name = "ProjectWebService")
    public ProjectWebService getProjectWebService(WebServiceFeature... features) {
        // The features configure only this proxy, and any supported feature left out keeps its
        // default.
        return super.getPort(ProjectWebService, ProjectWebService.class, features);
    }

}
