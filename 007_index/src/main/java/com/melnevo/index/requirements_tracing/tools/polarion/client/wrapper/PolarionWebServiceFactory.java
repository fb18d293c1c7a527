/*
 * Builds Axis client stubs for the Polarion SOAP web services, all addressed relative to one
 * connection string built once from the constructor's URI. Each public getter hands a fresh
 * locator, its endpoint path, the locator's address setter and a typed stub getter to one generic
 * helper. That helper turns on session maintenance, registers the shared handler on every port of
 * the locator, sets the endpoint and only then obtains the stub. Failures surface as
 * PolarionSessionException.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper;

import com.polarion.alm.ws.client.planning.PlanningWebService;
import com.polarion.alm.ws.client.planning.PlanningWebServiceServiceLocator;
import com.polarion.alm.ws.client.projects.ProjectWebService;
import com.polarion.alm.ws.client.projects.ProjectWebServiceServiceLocator;
import com.polarion.alm.ws.client.security.SecurityWebService;
import com.polarion.alm.ws.client.security.SecurityWebServiceServiceLocator;
import com.polarion.alm.ws.client.session.SessionWebService;
import com.polarion.alm.ws.client.session.SessionWebServiceServiceLocator;
import com.polarion.alm.ws.client.tracker.TrackerWebService;
import com.polarion.alm.ws.client.tracker.TrackerWebServiceServiceLocator;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionSessionException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.util.PolarionClientSessionHandlerInfo;
import com.melnevo.index.requirements_tracing.tools.util.WorkItemUtils;

import java.rmi.Remote;
import java.util.Iterator;
import java.util.function.BiConsumer;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.rpc.handler.HandlerRegistry;

import org.apache.axis.client.Service;
import org.solmerio.lib.commons.function.FunctionWithException;

/** Provides the web service port types of Polarion. */
public class PolarionWebServiceFactory {

	private final String connectionString;
	/**
	 * The same HandlerInfo object is added to the handler chain of every locator this factory
	 * creates.
	 */
	private final HandlerInfo sessionHandler = new PolarionClientSessionHandlerInfo();

	/** @param uri The address of the Polarion API. */
	public PolarionWebServiceFactory(String uri) {
		connectionString = WorkItemUtils.buildPolarionConnectionString(uri);
	}

	public SessionWebService getSessionService() throws PolarionSessionException {
		// The endpoint is the connection string with the path appended directly, so a base of B
		// gives B + "/SessionWebService".
		return getService(new SessionWebServiceServiceLocator(), "/SessionWebService",
				SessionWebServiceServiceLocator::setSessionWebServiceEndpointAddress,
				serviceLocator -> ((SessionWebServiceServiceLocator) serviceLocator).getSessionWebService());
	}

	public TrackerWebService getTrackerService() throws PolarionSessionException {
		return getService(new TrackerWebServiceServiceLocator(), "/TrackerWebService",
				TrackerWebServiceServiceLocator::setTrackerWebServiceEndpointAddress,
				serviceLocator -> ((TrackerWebServiceServiceLocator) serviceLocator).getTrackerWebService());
	}

	public ProjectWebService getProjectService() throws PolarionSessionException {
		return getService(new ProjectWebServiceServiceLocator(), "/ProjectWebService",
				ProjectWebServiceServiceLocator::setProjectWebServiceEndpointAddress,
				serviceLocator -> ((ProjectWebServiceServiceLocator) serviceLocator).getProjectWebService());
	}

	public SecurityWebService getSecurityService() throws PolarionSessionException {
		return getService(new SecurityWebServiceServiceLocator(), "/SecurityWebService",
				SecurityWebServiceServiceLocator::setSecurityWebServiceEndpointAddress,
				serviceLocator -> ((SecurityWebServiceServiceLocator) serviceLocator).getSecurityWebService());
	}

	public PlanningWebService getPlanningService() throws PolarionSessionException {
		return getService(new PlanningWebServiceServiceLocator(), "/PlanningWebService",
				PlanningWebServiceServiceLocator::setPlanningWebServiceEndpointAddress,
				serviceLocator -> ((PlanningWebServiceServiceLocator) serviceLocator).getPlanningWebService());
	}

	/**
	 * Generic over the locator and stub types so that each getter supplies only its
	 * locator-specific setter and getter; the cast inside each getter lambda is needed because
	 * FunctionWithException receives the locator as _LOCATOR.
	 */
	private <_LOCATOR extends Service, _SERVICE extends Remote> _SERVICE getService(_LOCATOR locator, String endpoint,
			BiConsumer<_LOCATOR, String> endpointSetter,
			FunctionWithException<_LOCATOR, _SERVICE, ServiceException> serviceGetter) throws PolarionSessionException {
		try {

			// Maintain session between calls
			locator.setMaintainSession(true);

			// Handlers and the endpoint address are configured before serviceGetter runs, because
			// the stub is obtained from the locator in that last step.
			addSessionHandler(locator);
			endpointSetter.accept(locator, connectionString + endpoint);

			return serviceGetter.apply(locator);
		} catch (ServiceException ex) {
			// A ServiceException thrown by the stub getter is wrapped with a hint about a
			// malformed URL.
			throw new PolarionSessionException("Cannot create a web service. Malformed URL provided?", ex);
		}
	}

	private void addSessionHandler(Service service) throws PolarionSessionException {
		HandlerRegistry handlerRegistry = service.getHandlerRegistry();
		try {
			// Each port name the locator reports gets the handler in its own chain; an empty
			// iterator adds nothing.
			for (Iterator<?> it = service.getPorts(); it.hasNext();) {
				QName portName = (QName) it.next();
				handlerRegistry.getHandlerChain(portName).add(sessionHandler);
			}
		} catch (ServiceException e) {
			// A ServiceException from getPorts is wrapped with its own message, so it can be told
			// apart from stub creation failures.
			throw new PolarionSessionException("Unexpected initialization error.", e);
		}
	}
}
