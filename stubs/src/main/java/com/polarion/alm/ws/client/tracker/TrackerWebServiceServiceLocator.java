// Stand-in for the Polarion ALM web-service client (not served by any registry): connects to nothing.
package com.polarion.alm.ws.client.tracker;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.Iterator;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Service;

/** Locates the {@link TrackerWebService} port: holds its endpoint address and creates the port for it. */
public class TrackerWebServiceServiceLocator extends Service {

	private static final long serialVersionUID = 1L;

	/** The name of the only port of this service. */
	private static final QName PORT_NAME = new QName("http://ws.polarion.com/TrackerWebService", "TrackerWebService");

	private String endpointAddress = "http://localhost:8080/polarion/ws/services/TrackerWebService";

	/** Sets the address of the port, e.g. "https://host/polarion/ws/services/TrackerWebService". */
	public void setTrackerWebServiceEndpointAddress(String address) {
		endpointAddress = address;
	}

	/**
	 * Returns the port at the endpoint address.
	 *
	 * @throws ServiceException if the endpoint address is not a valid URL.
	 */
	public TrackerWebService getTrackerWebService() throws ServiceException {
		try {
			return new TrackerWebServiceSoapBindingStub(URI.create(endpointAddress).toURL());
		} catch (IllegalArgumentException | MalformedURLException e) {
			throw new ServiceException(e);
		}
	}

	/** Returns the names of the ports of this service: the {@link TrackerWebService} port. */
	@Override
	public Iterator<QName> getPorts() {
		return Set.of(PORT_NAME).iterator();
	}
}
