/*
 * Builds ready-to-use Polarion SOAP client ports, one getter per service. Each getter loads that
 * service's WSDL bundled on the classpath, creates the generated service and its port, then passes
 * the port to configurePort. configurePort points the port at the address built in the constructor
 * and installs the handler chain. The three handler instances are created once per factory and
 * registered on every port it hands out, so ports from one factory share them, the session handler
 * included.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper;

import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionSessionException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice.PlanningWebService;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice.PlanningWebServiceService;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice.ProjectWebService;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice.ProjectWebServiceService;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice.SecurityWebService;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice.SecurityWebServiceService;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.sessionwebservice.SessionWebService;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.sessionwebservice.SessionWebServiceService;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice.TrackerWebService;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice.TrackerWebServiceService;
import com.melnevo.index.requirements_tracing.tools.polarion.client.util.PolarionClientSessionHandler;
import com.melnevo.index.requirements_tracing.tools.polarion.client.util.PolarionClientSessionHandlerInfo;
import com.melnevo.index.requirements_tracing.tools.polarion.client.util.PolarionSimpleTypeXsiTypeHandler;
import com.melnevo.index.requirements_tracing.tools.util.WorkItemUtils;

import jakarta.xml.ws.BindingProvider;
import jakarta.xml.ws.handler.Handler;

import java.net.URL;
import java.util.List;

/** Factory to create and configure Polarion SOAP web service services. */
public class PolarionWebServiceFactory {

	/**
	 * Base address computed once from the constructor argument; each port's endpoint is this value
	 * with a suffix appended, such as "/TrackerWebService".
	 */
	private final String connectionString;
	/**
	 * Created once in the constructor and placed in the handler chain of every port from this
	 * factory, so all those ports share the same instance.
	 */
	private final PolarionClientSessionHandler sessionHandler;
	/**
	 * Like the session handler, one instance each per factory, shared by every port it creates.
	 */
	private final PolarionLogHandler logHandler = new PolarionLogHandler();
	private final PolarionSimpleTypeXsiTypeHandler simpleTypeHandler = new PolarionSimpleTypeXsiTypeHandler();

	public PolarionWebServiceFactory(String uri) {
		this.connectionString = WorkItemUtils.buildPolarionConnectionString(uri);
		PolarionClientSessionHandlerInfo handlerInfo = new PolarionClientSessionHandlerInfo();
		this.sessionHandler = new PolarionClientSessionHandler(handlerInfo);
	}

	/**
	 * Returns the SessionWebService for the configured Polarion base url.
	 */
	public SessionWebService getSessionService() throws PolarionSessionException {
		// The WSDL is read from the bundled resource, not from the server; a missing file throws
		// before any service object is created.
		URL wsdlUrl = getWsdlUrl("SessionWebService.wsdl");
		SessionWebServiceService factory = new SessionWebServiceService(wsdlUrl);
		SessionWebService port = factory.getSessionWebService();
		// Without this step the port would send to whatever address its WSDL declares and would
		// run no handlers.
		configurePort(port, "/SessionWebService");
		return port;
	}

	public TrackerWebService getTrackerService() throws PolarionSessionException {
		URL wsdlUrl = getWsdlUrl("TrackerWebService.wsdl");
		TrackerWebServiceService factory = new TrackerWebServiceService(wsdlUrl);
		TrackerWebService port = factory.getTrackerWebService();
		configurePort(port, "/TrackerWebService");
		return port;
	}

	public ProjectWebService getProjectService() throws PolarionSessionException {
		URL wsdlUrl = getWsdlUrl("ProjectWebService.wsdl");
		ProjectWebServiceService factory = new ProjectWebServiceService(wsdlUrl);
		ProjectWebService port = factory.getProjectWebService();
		configurePort(port, "/ProjectWebService");
		return port;
	}

	public SecurityWebService getSecurityService() throws PolarionSessionException {
		URL wsdlUrl = getWsdlUrl("SecurityWebService.wsdl");
		SecurityWebServiceService factory = new SecurityWebServiceService(wsdlUrl);
		SecurityWebService port = factory.getSecurityWebService();
		configurePort(port, "/SecurityWebService");
		return port;
	}

	public PlanningWebService getPlanningService() throws PolarionSessionException {
		URL wsdlUrl = getWsdlUrl("PlanningWebService.wsdl");
		PlanningWebServiceService factory = new PlanningWebServiceService(wsdlUrl);
		PlanningWebService port = factory.getPlanningWebService();
		configurePort(port, "/PlanningWebService");
		return port;
	}

	/** Sets the endpoint address and registers the handler chain on the port. */
	private void configurePort(Object port, String endpointSuffix) {
		// Generated JAX-WS ports implement BindingProvider, so the cast holds for the ports the
		// getters pass in; any other object would fail with ClassCastException.
		BindingProvider bindingProvider = (BindingProvider) port;
		// Overrides the address from the WSDL, e.g. base plus "/SessionWebService" for the session
		// port.
		bindingProvider.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY,
				connectionString + endpointSuffix);
		// A new immutable list on each call, but it holds the shared handler instances, in the
		// order session, simple-type, log.
		List<Handler> handlerChain = List.of(sessionHandler, simpleTypeHandler, logHandler);
		bindingProvider.getBinding().setHandlerChain(handlerChain);
	}

	/** Resolves a bundled WSDL to its classpath URL. */
	private static URL getWsdlUrl(String wsdlFileName) throws PolarionSessionException {
		// The leading slash makes the path absolute on the classpath rather than relative to this
		// class's package; getResource returns null when nothing is found, and that is turned into
		// a checked exception.
		URL url = PolarionWebServiceFactory.class.getResource("/wsdl/polarion/" + wsdlFileName);
		if (url == null) {
			throw new PolarionSessionException("Cannot find WSDL resource: /wsdl/polarion/" + wsdlFileName);
		}
		return url;
	}
}
