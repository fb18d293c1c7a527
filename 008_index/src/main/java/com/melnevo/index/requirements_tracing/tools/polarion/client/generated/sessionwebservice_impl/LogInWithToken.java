/*
 * JAXB root element for the logInWithToken request, holding three string child elements that are
 * set through plain setters before marshalling. The propOrder fixes the wire order as mechanism,
 * username, token, whatever order the setters are called in.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.sessionwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "mechanism", "username", "token" })
@XmlRootElement(name = "logInWithToken")
public class LogInWithToken {

	// Marked required in the schema mapping; the setters themselves accept any value, including
	// null.
	@XmlElement(required = true)
	protected String mechanism;
	@XmlElement(required = true)
	protected String username;
	@XmlElement(required = true)
	protected String token;

	public String getMechanism() {
		return this.mechanism;
	}

	public void setMechanism(String value) {
		this.mechanism = value;
	}

	public String getUsername() {
		return this.username;
	}

	public void setUsername(String value) {
		this.username = value;
	}

	public String getToken() {
		return this.token;
	}

	public void setToken(String value) {
		this.token = value;
	}
}
