/*
 * JAXB registry for the session request and response element classes, which lets a JAXBContext
 * built on this package find and create each of them. Each factory method just returns a new,
 * empty instance through that class's default constructor. The caller then fills in fields through
 * setters. No state is kept between calls.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.sessionwebservice_impl;

import jakarta.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

	/**
	 * Public no-argument constructor so JAXB can instantiate the registry reflectively; it holds
	 * no state.
	 */
	public ObjectFactory() {
	}

	public BeginTransaction createBeginTransaction() {
		return new BeginTransaction();
	}

	public BeginTransactionResponse createBeginTransactionResponse() {
		return new BeginTransactionResponse();
	}

	public EndSession createEndSession() {
		return new EndSession();
	}

	public EndSessionResponse createEndSessionResponse() {
		return new EndSessionResponse();
	}

	public EndTransaction createEndTransaction() {
		return new EndTransaction();
	}

	public EndTransactionResponse createEndTransactionResponse() {
		return new EndTransactionResponse();
	}

	public HasSubject createHasSubject() {
		return new HasSubject();
	}

	public HasSubjectResponse createHasSubjectResponse() {
		return new HasSubjectResponse();
	}

	public LogIn createLogIn() {
		return new LogIn();
	}

	public LogInResponse createLogInResponse() {
		return new LogInResponse();
	}

	public LogInWithToken createLogInWithToken() { return new LogInWithToken(); }

	public LogInWithTokenResponse createLogInWithTokenResponse() { return new LogInWithTokenResponse(); }

	public TransactionExists createTransactionExists() {
		return new TransactionExists();
	}

	public TransactionExistsResponse createTransactionExistsResponse() {
		return new TransactionExistsResponse();
	}
}
