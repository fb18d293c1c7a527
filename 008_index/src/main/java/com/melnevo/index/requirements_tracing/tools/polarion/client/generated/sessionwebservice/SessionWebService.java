/*
 * Declares the SOAP operations that a JAX-WS client proxy exposes for the session service: logging
 * in by name and password or by mechanism, user name and token; asking whether a subject is held;
 * beginning and ending a transaction; checking whether one exists; and ending the session. Each
 * call is sent as a wrapper element whose JAXB class its RequestWrapper names. The reply is read
 * back from the class its ResponseWrapper names, so those class names and local names must match
 * the service description. The XmlSeeAlso entry adds the wrapper package's ObjectFactory to the
 * JAXB context, which is how the proxy knows those wrapper classes.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.sessionwebservice;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.sessionwebservice_impl.ObjectFactory;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.ws.RequestWrapper;
import jakarta.xml.ws.ResponseWrapper;

/**
 * Service endpoint interface for the Polarion session web service.
 */
@WebService(targetNamespace = "http://ws.polarion.com/SessionWebService", name = "SessionWebService")
@XmlSeeAlso({ ObjectFactory.class })
public interface SessionWebService {

	// The boolean is read from the child element that WebResult names inside the response wrapper,
	// so that name must match the element the service returns or the reply cannot be mapped.
	@WebResult(name = "hasSubjectReturn", targetNamespace = "http://ws.polarion.com/SessionWebService-impl")
	@RequestWrapper(localName = "hasSubject", targetNamespace = "http://ws.polarion.com/SessionWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.sessionwebservice_impl.HasSubject")
	@WebMethod
	@ResponseWrapper(localName = "hasSubjectResponse", targetNamespace = "http://ws.polarion.com/SessionWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.sessionwebservice_impl.HasSubjectResponse")
	public boolean hasSubject();

	// Both strings are mapped by their WebParam names onto the fields of the request wrapper
	// class. Because the method returns nothing, a failed login can only reach the caller as an
	// exception thrown by the proxy.
	@WebMethod
	@RequestWrapper(localName = "logIn", targetNamespace = "http://ws.polarion.com/SessionWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.sessionwebservice_impl.LogIn")
	@ResponseWrapper(localName = "logInResponse", targetNamespace = "http://ws.polarion.com/SessionWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.sessionwebservice_impl.LogInResponse")
	public void logIn(
			@WebParam(name = "userName", targetNamespace = "http://ws.polarion.com/SessionWebService-impl") java.lang.String userName,
			@WebParam(name = "password", targetNamespace = "http://ws.polarion.com/SessionWebService-impl") java.lang.String password);

	// The rollback flag is a primitive boolean, so it is always sent and can never be null.
	@WebMethod
	@RequestWrapper(localName = "endTransaction", targetNamespace = "http://ws.polarion.com/SessionWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.sessionwebservice_impl.EndTransaction")
	@ResponseWrapper(localName = "endTransactionResponse", targetNamespace = "http://ws.polarion.com/SessionWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.sessionwebservice_impl.EndTransactionResponse")
	public void endTransaction(
			@WebParam(name = "rollback", targetNamespace = "http://ws.polarion.com/SessionWebService-impl") boolean rollback);

	// Takes no arguments and returns nothing, so the request wrapper carries no content.
	@WebMethod
	@RequestWrapper(localName = "endSession", targetNamespace = "http://ws.polarion.com/SessionWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.sessionwebservice_impl.EndSession")
	@ResponseWrapper(localName = "endSessionResponse", targetNamespace = "http://ws.polarion.com/SessionWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.sessionwebservice_impl.EndSessionResponse")
	public void endSession();

	// Has no parameters and no result, so its only effect is on state kept behind the endpoint.
	@WebMethod
	@RequestWrapper(localName = "beginTransaction", targetNamespace = "http://ws.polarion.com/SessionWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.sessionwebservice_impl.BeginTransaction")
	@ResponseWrapper(localName = "beginTransactionResponse", targetNamespace = "http://ws.polarion.com/SessionWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.sessionwebservice_impl.BeginTransactionResponse")
	public void beginTransaction();

	// Lets a caller test the transaction state before choosing between beginTransaction and
	// endTransaction. The result comes from the element that WebResult names.
	@WebResult(name = "transactionExistsReturn", targetNamespace = "http://ws.polarion.com/SessionWebService-impl")
	@RequestWrapper(localName = "transactionExists", targetNamespace = "http://ws.polarion.com/SessionWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.sessionwebservice_impl.TransactionExists")
	@WebMethod
	@ResponseWrapper(localName = "transactionExistsResponse", targetNamespace = "http://ws.polarion.com/SessionWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.sessionwebservice_impl.TransactionExistsResponse")
	public boolean transactionExists();

	// The mechanism, user name and token are placed into the request wrapper by their WebParam
	// names. The wrapper class's field order, not the order of the Java parameters, decides the
	// element order on the wire.
	@WebMethod
	@RequestWrapper(localName = "logInWithToken", targetNamespace = "http://ws.polarion.com/SessionWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.sessionwebservice_impl.LogInWithToken")
	@ResponseWrapper(localName = "logInWithTokenResponse", targetNamespace = "http://ws.polarion.com/SessionWebService-impl", className = "com.melnevo.index.requirements_tracing.tools.polarion.client.generated.sessionwebservice_impl.LogInWithTokenResponse")
	public void logInWithToken(
			@WebParam(name = "mechanism", targetNamespace = "http://ws.polarion.com/SessionWebService-impl") java.lang.String mechanism,
			@WebParam(name = "username", targetNamespace = "http://ws.polarion.com/SessionWebService-impl") java.lang.String username,
			@WebParam(name = "token", targetNamespace = "http://ws.polarion.com/SessionWebService-impl") java.lang.String token);
}
