/*
 * Builds the JAX-WS service object for the planning interface and hands out proxies for it. A
 * static block resolves a default WSDL URL once. The no-URL constructors use that default, while
 * the others take the WSDL location a caller supplies. getPlanningWebService then asks the runtime
 * for a port bound to the PlanningWebService port name.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice;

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
 * wsdlLocation is an absolute build-machine file URL, the same one the static block loads as the
 * default.
 */
@WebServiceClient(name = "PlanningWebServiceService", targetNamespace = "http://ws.polarion.com/PlanningWebService", wsdlLocation = "file:/builds/example-org/melnevo/melnevo/server/com.melnevo.index/src/main/resources/wsdl/polarion/PlanningWebService.wsdl")
public class PlanningWebServiceService
        extends Service {

    public final static URL WSDL_LOCATION;

    public final static QName SERVICE = new QName("http://ws.polarion.com/PlanningWebService", "PlanningWebServiceService");
    public final static QName PlanningWebService = new QName("http://ws.polarion.com/PlanningWebService", "PlanningWebService");

    static {
        URL url = null;
        try {
            // If this throws, url stays null and the no-URL constructors pass a null WSDL location
            // to Service.
            url = URI.create("file:/builds/example-org/melnevo/melnevo/server/com.melnevo.index/src/main/resources/wsdl/polarion/PlanningWebService.wsdl").toURL();
        } catch (MalformedURLException e) {
            Logger.getLogger(PlanningWebServiceService.class.getName()).log(
                    Level.INFO,
                    "Can not initialize the default wsdl from {0}", "file:/builds/example-org/melnevo/melnevo/server/com.melnevo.index/src/main/resources/wsdl/polarion/PlanningWebService.wsdl");
        }
        // Assigned exactly once after the try, so the final field is set whether or not parsing
        // failed.
        WSDL_LOCATION = url;
    }

    public PlanningWebServiceService(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    public PlanningWebServiceService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public PlanningWebServiceService() {
        super(WSDL_LOCATION, SERVICE);
    }

    public PlanningWebServiceService(WebServiceFeature... features) {
        super(WSDL_LOCATION, SERVICE, features);
    }

    public PlanningWebServiceService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, SERVICE, features);
    }

    public PlanningWebServiceService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * @return returns PlanningWebService
     */
    @WebEndpoint(name = "PlanningWebService")
    public PlanningWebService getPlanningWebService() {
        // The QName constant and the interface class together select the port to proxy.
        return super.getPort(PlanningWebService, PlanningWebService.class);
    }

    /**
     * @param features A list of {@link jakarta.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return returns PlanningWebService
     */
    @WebEndpoint(name = "PlanningWebService")
    public PlanningWebService getPlanningWebService(WebServiceFeature... features) {
        return super.getPort(PlanningWebService, PlanningWebService.class, features);
    }

}
