/*
 * JAX-WS service class for the tracker web service, which callers construct and then ask for a
 * typed port proxy. A static initializer resolves a fixed local file URL for the WSDL into
 * WSDL_LOCATION when the class loads. Constructors without a URL use that default, while the
 * others take the caller's WSDL location, service name or features. Both getTrackerWebService
 * methods ask the inherited Service for a port identified by the TrackerWebService QName.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice;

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

@WebServiceClient(name = "TrackerWebServiceService",
		wsdlLocation = "file:/builds/example-org/melnevo/melnevo/server/com.melnevo.index/src/main/resources/wsdl/polarion/TrackerWebService.wsdl",
		targetNamespace = "http://ws.polarion.com/TrackerWebService")
public class TrackerWebServiceService extends Service {

	/**
	 * Null when the fixed file URL could not be turned into a URL; constructors that use the
	 * default then pass null to Service.
	 */
	public final static URL WSDL_LOCATION;
	public final static QName SERVICE = new QName("http://ws.polarion.com/TrackerWebService",
			"TrackerWebServiceService");
	public final static QName TrackerWebService = new QName("http://ws.polarion.com/TrackerWebService",
			"TrackerWebService");

	static {
		// Local temporary so the final static field can be assigned exactly once after the try
		// block, on both the success and failure paths.
		URL url = null;
		try {
			url = URI
					.create(
							"file:/builds/example-org/melnevo/melnevo/server/com.melnevo.index/src/main/resources/wsdl/polarion/TrackerWebService.wsdl")
					.toURL();
		} catch (MalformedURLException e) {
			// A MalformedURLException is only logged at INFO and swallowed, so class loading goes
			// on with a null default location.
			Logger.getLogger(com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice.TrackerWebServiceService.class
					.getName())
					.log(
							Level.INFO,
							"Can not initialize the default wsdl from {0}",
							"file:/builds/example-org/melnevo/melnevo/server/com.melnevo.index/src/main/resources/wsdl/polarion/TrackerWebService.wsdl");
		}
		WSDL_LOCATION = url;
	}

	/**
	 * Uses the caller's WSDL with the fixed SERVICE name, so the WSDL must declare a service under
	 * that QName.
	 */
	public TrackerWebServiceService(URL wsdlLocation) {
		super(wsdlLocation, SERVICE);
	}

	public TrackerWebServiceService(URL wsdlLocation, QName serviceName) {
		super(wsdlLocation, serviceName);
	}

	/**
	 * Relies on the static default location; if it resolved to null, no WSDL is passed on to the
	 * Service.
	 */
	public TrackerWebServiceService() {
		super(WSDL_LOCATION, SERVICE);
	}

	/**
	 * Features given here are passed to the Service along with the default WSDL location and
	 * SERVICE name.
	 */
	public TrackerWebServiceService(WebServiceFeature... features) {
		super(WSDL_LOCATION, SERVICE, features);
	}

	public TrackerWebServiceService(URL wsdlLocation, WebServiceFeature... features) {
		super(wsdlLocation, SERVICE, features);
	}

	public TrackerWebServiceService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
		super(wsdlLocation, serviceName, features);
	}

	/**
	 *
	 * @return returns TrackerWebService
	 */
	@WebEndpoint(name = "TrackerWebService")
	public TrackerWebService getTrackerWebService() {
		// The first argument is the static QName field named TrackerWebService, while the class
		// literal resolves to the port interface type of the same name.
		return super.getPort(TrackerWebService, TrackerWebService.class);
	}

	/**
	 *
	 * @param features
	 *          A list of {@link jakarta.xml.ws.WebServiceFeature} to configure on the proxy. Supported features not in the
	 *          <code>features</code> parameter will have their default values.
	 * @return returns TrackerWebService
	 */
	@WebEndpoint(name = "TrackerWebService")
	public TrackerWebService getTrackerWebService(WebServiceFeature... features) {
		// Features passed here configure only the returned proxy; features not listed keep their
		// default values.
		return super.getPort(TrackerWebService, TrackerWebService.class, features);
	}
}
