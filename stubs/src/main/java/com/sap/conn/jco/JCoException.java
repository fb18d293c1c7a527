// Stand-in for the SAP Java Connector 3 (JCo, not served by any registry): connects to nothing.
package com.sap.conn.jco;

/** Thrown when a call to an ABAP system fails; the group tells the kind of failure. */
public class JCoException extends Exception {

	/** Group of failures to reach the ABAP system or to keep the connection to it. */
	public static final int JCO_ERROR_COMMUNICATION = 102;

	/** Group of failures because a resource, e.g. a destination, is missing. */
	public static final int JCO_ERROR_RESOURCE = 106;

	private static final long serialVersionUID = 1L;

	private final int group;

	/** Creates the exception of the given group, with the given error key and message. */
	public JCoException(int group, String key, String message) {
		super(key + ": " + message);
		this.group = group;
	}

	/** Returns the group of the failure, e.g. {@link #JCO_ERROR_COMMUNICATION}. */
	public int getGroup() {
		return group;
	}
}
