// Stand-in for the Polarion ALM web-service client (not served by any registry): connects to nothing.
package com.polarion.alm.ws.client.projects;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.Iterator;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Service;

/** Locates the {@link ProjectWebService} port: holds its endpoint address and creates the port for it. */
public class ProjectWebServiceServiceLocator extends Service {

	private static final long serialVersionUID = 1L;

	/** The name of the only port of this service. */
	private static final QName PORT_NAME = new QName("http://ws.polarion.com/ProjectWebService", "ProjectWebService");

	private String endpointAddress = "http://localhost:8080/polarion/ws/services/ProjectWebService";

	/** Sets the address of the port, e.g. "https://host/polarion/ws/services/ProjectWebService". */
	public void setProjectWebServiceEndpointAddress(String address) {
		endpointAddress = address;
	}

	/**
	 * Returns the port at the endpoint address.
	 *
	 * @throws ServiceException if the endpoint address is not a valid URL.
	 */
	public ProjectWebService getProjectWebService() throws ServiceException {
		try {
			return new ProjectWebServiceSoapBindingStub(URI.create(endpointAddress).toURL());
		} catch (IllegalArgumentException | MalformedURLException e) {
			throw new ServiceException(e);
		}
	}

	/** Returns the names of the ports of this service: the {@link ProjectWebService} port. */
	@Override
	public Iterator<QName> getPorts() {
		return Set.of(PORT_NAME).iterator();
	}
}
