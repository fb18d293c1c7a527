// Stand-in for the SAP Java Connector 3 (JCo, not served by any registry): connects to nothing.
package com.sap.conn.jco.ext;

import java.util.Properties;

/**
 * Supplies the properties (host, client, logon data, ...) of destinations by name. One provider is
 * registered with {@link Environment}.
 */
public interface DestinationDataProvider {

	/** Host of the application server (direct logon). */
	String JCO_ASHOST = "jco.client.ashost";

	/** System number of the application server (direct logon). */
	String JCO_SYSNR = "jco.client.sysnr";

	/** Host of the message server (load-balanced logon). */
	String JCO_MSHOST = "jco.client.mshost";

	/** Port or service of the message server (load-balanced logon). */
	String JCO_MSSERV = "jco.client.msserv";

	/** System ID (load-balanced logon). */
	String JCO_R3NAME = "jco.client.r3name";

	/** Logon group (load-balanced logon). */
	String JCO_GROUP = "jco.client.group";

	/** SAP router string. */
	String JCO_SAPROUTER = "jco.client.saprouter";

	/** Client (Mandant). */
	String JCO_CLIENT = "jco.client.client";

	/** Logon user. */
	String JCO_USER = "jco.client.user";

	/** Logon password. */
	String JCO_PASSWD = "jco.client.passwd";

	/** X.509 certificate for logon instead of user and password. */
	String JCO_X509CERT = "jco.client.x509cert";

	/** Own SNC name. */
	String JCO_SNC_MYNAME = "jco.client.snc_myname";

	/** SNC name of the ABAP system. */
	String JCO_SNC_PARTNERNAME = "jco.client.snc_partnername";

	/** Path of the SNC library. */
	String JCO_SNC_LIB = "jco.client.snc_lib";

	/** Returns the properties of the destination with the given name, or null if it is unknown. */
	Properties getDestinationProperties(String destinationName);
}
