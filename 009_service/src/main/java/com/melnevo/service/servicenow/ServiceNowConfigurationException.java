package com.melnevo.service.servicenow;

/** Exception to be thrown if the ServiceNow configuration contains errors. */
public class ServiceNowConfigurationException extends Exception {

	/**
	 * Thrown when configured ServiceNow export project IDs are invalid; the message lists every
	 * offending ID.
	 */
	private static final long serialVersionUID = 1L;

	public ServiceNowConfigurationException(String message) {
		super(message);
	}
}
