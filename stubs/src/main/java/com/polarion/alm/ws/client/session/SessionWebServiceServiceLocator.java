// Stand-in for the Polarion ALM web-service client (not served by any registry): connects to nothing.
package com.polarion.alm.ws.client.session;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.Iterator;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Service;

/** Locates the {@link SessionWebService} port: holds its endpoint address and creates the port for it. */
public class SessionWebServiceServiceLocator extends Service {

	private static final long serialVersionUID = 1L;

	/** The name of the only port of this service. */
	private static final QName PORT_NAME = new QName("http://ws.polarion.com/SessionWebService", "SessionWebService");

	private String endpointAddress = "http://localhost:8080/polarion/ws/services/SessionWebService";

	/** Sets the address of the port, e.g. "https://host/polarion/ws/services/SessionWebService". */
	public void setSessionWebServiceEndpointAddress(String address) {
		endpointAddress = address;
	}

	/**
	 * Returns the port at the endpoint address.
	 *
	 * @throws ServiceException if the endpoint address is not a valid URL.
	 */
	public SessionWebService getSessionWebService() throws ServiceException {
		try {
			return new SessionWebServiceSoapBindingStub(URI.create(endpointAddress).toURL());
		} catch (IllegalArgumentException | MalformedURLException e) {
			throw new ServiceException(e);
		}
	}

	/** Returns the names of the ports of this service: the {@link SessionWebService} port. */
	@Override
	public Iterator<QName> getPorts() {
		return Set.of(PORT_NAME).iterator();
	}
}
