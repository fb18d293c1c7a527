/*
 * Gives callers a JAX-WS Service for the session endpoint and hands out typed proxies for its
 * interface. A static block builds the default WSDL URL from a fixed file location once, when the
 * class loads. If that fails, it logs at INFO and leaves the default null. The constructors either
 * use that default or take the caller's WSDL URL, service name and features, and both getters ask
 * the base Service for a port bound to the SessionWebService port name.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.sessionwebservice;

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
 * Client service for the Polarion session web service.
 */
@WebServiceClient(name = "SessionWebServiceService", wsdlLocation = "file:/builds/cqse/melnevo/melnevo/server/com.melnevo.index/src/main/resources/wsdl/polarion/SessionWebService.wsdl", targetNamespace = "http://ws.polarion.com/SessionWebService")
public class SessionWebServiceService extends Service {

	/**
	 * Default description location used by the constructors that take no URL; it is null if the
	 * static block could not build it.
	 */
	public final static URL WSDL_LOCATION;

	/**
	 * Qualified service name that the constructors without a name pass on; it must match the
	 * service element in the description.
	 */
	public final static QName SERVICE = new QName(
			"http://ws.polarion.com/SessionWebService",
			"SessionWebServiceService");
	/**
	 * Port name given to getPort. Since it shares its name with the interface, a bare
	 * SessionWebService in an expression here means this field, while SessionWebService.class
	 * means the type.
	 */
	public final static QName SessionWebService = new QName(
			"http://ws.polarion.com/SessionWebService", "SessionWebService");
	static {
		// Starting at null lets the final field be assigned exactly once, on both the success path
		// and the failure path.
		URL url = null;
		try {
			// toURL throws the checked MalformedURLException handled below when no protocol
			// handler fits the URI.
			url = URI.create(
					"file:/builds/cqse/melnevo/melnevo/server/com.melnevo.index/src/main/resources/wsdl/polarion/SessionWebService.wsdl")
					.toURL();
		} catch (MalformedURLException e) {
			// Logs and carries on, so class loading does not fail; the constructors that use the
			// default then hand null to Service.
			Logger.getLogger(SessionWebServiceService.class.getName()).log(
					Level.INFO,
					"Can not initialize the default wsdl from {0}",
					"file:/builds/cqse/melnevo/melnevo/server/com.melnevo.index/src/main/resources/wsdl/polarion/SessionWebService.wsdl");
		}
		WSDL_LOCATION = url;
	}

	/**
	 * Uses the caller's description with the fixed service name.
	 */
	public SessionWebServiceService(URL wsdlLocation) {
		super(wsdlLocation, SERVICE);
	}

	public SessionWebServiceService(URL wsdlLocation, QName serviceName) {
		super(wsdlLocation, serviceName);
	}

	/**
	 * Relies on the static default, which may be null.
	 */
	public SessionWebServiceService() {
		super(WSDL_LOCATION, SERVICE);
	}

	/**
	 * Applies the given features to the default location and service name.
	 */
	public SessionWebServiceService(WebServiceFeature... features) {
		super(WSDL_LOCATION, SERVICE, features);
	}

	public SessionWebServiceService(URL wsdlLocation,
			WebServiceFeature... features) {
		super(wsdlLocation, SERVICE, features);
	}

	/**
	 * Lets a caller override the location, the service name and the features together.
	 */
	public SessionWebServiceService(URL wsdlLocation, QName serviceName,
			WebServiceFeature... features) {
		super(wsdlLocation, serviceName, features);
	}

	/**
	 * 
	 * @return returns SessionWebService
	 */
	@WebEndpoint(name = "SessionWebService")
	public SessionWebService getSessionWebService() {
		// Returns a proxy typed by the interface for the port that the field names.
		return super.getPort(SessionWebService, SessionWebService.class);
	}

	/**
	 * 
	 * @param features
	 *            A list of {@link jakarta.xml.ws.WebServiceFeature} to
	 *            configure on the proxy. Supported features not in the
	 *            <code>features</code> parameter will have their default values.
	 * @return returns SessionWebService
	 */
	@WebEndpoint(name = "SessionWebService")
	public SessionWebService getSessionWebService(WebServiceFeature... features) {
		// Passes the features through to the base getPort for this proxy.
		return super.getPort(SessionWebService, SessionWebService.class,
				features);
	}

}
