/*
 * Serves administrator-only stack-trace dumps of running threads: plain text for all threads,
 * plain text for the threads with one given name, or an HTML page. In the HTML page, each thread
 * heading links to its single-thread dump. Both text variants hand a writer callback to
 * DebugDumpServiceBase.printToString and let SupportRequestService write the traces. The HTML
 * variant passes its own callbacks, which wrap the output in a pre element.
 */
package com.melnevo.service.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.support.SupportRequestService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.html.EHTMLAttribute;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;

/** Provides access to dumps of all threads running in the application. */
@Path("api/debug/thread-dump")
public class DebugThreadDumpService extends ApiBase {

	/**
	 * Matches the last segment of this service's path and the prefix of the per-thread links.
	 */
	static final String ENDPOINT = "thread-dump";

	/** Dumps the stack traces for all currently running threads as text. */
	@GET
	@Operation(description = "Dumps the stack traces for all currently running threads.", tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String getAllThreadsDump() throws StorageException {
		// The method reference writes the traces of every thread, with no filter.
		return DebugDumpServiceBase.printToString(SupportRequestService::appendStackTracesOfAllThreads);
	}

	/** Dumps the stack traces for all currently running threads as HTML. */
	@GET
	@Operation(description = "Dumps the stack traces for all currently running threads as HTML.", tags = "Debugging")
	@Produces(MediaType.TEXT_HTML)
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String getAllThreadsDumpAsHtml() {
		StringWriter stringWriter = new StringWriter();
		HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter));
		// Line breaks are suppressed here, so inside the pre element they come only from the
		// explicit addRawNewLine calls.
		writer.setSuppressLineBreaks(true);
		writer.addHTML5Doctype();
		writer.openElement(EHTMLElement.HTML);
		writer.openElement(EHTMLElement.BODY);
		writer.openElement(EHTMLElement.PRE);
		// Both string callbacks write raw text, and the second also ends the line. thread -> true
		// keeps every thread, and the last callback turns a thread's heading into a link.
		SupportRequestService.appendStackTracesOfThreads(writer::addRawString, s -> {
			writer.addRawString(s);
			writer.addRawNewLine();
		}, thread -> true, thread -> writeTaskNameWithLink(thread, writer));
		writer.closeElement(EHTMLElement.PRE);
		writer.closeElement(EHTMLElement.BODY);
		writer.closeElement(EHTMLElement.HTML);
		writer.close();
		return stringWriter.toString();
	}

	private static void writeTaskNameWithLink(Thread thread, HTMLWriter writer) {
		// The href is relative: resolved against the page URL ".../debug/thread-dump",
		// "thread-dump/main" becomes ".../debug/thread-dump/main", the per-thread endpoint.
		writer.openElement(EHTMLElement.A, EHTMLAttribute.HREF, "thread-dump/" + thread.getName());
		writer.addText(thread.toString());
		// The state follows the thread's toString text, separated by one space, inside the same
		// link.
		writer.addText(" " + thread.getState());
		writer.closeElement(EHTMLElement.A);

		writer.addRawNewLine();
	}

	/** Dumps the stack traces for a specific thread chosen via URL. */
	@GET
	@Operation(description = "Dumps the stack traces for a specific thread with the name specified as target in the" +
			" URL.", tags = "Debugging")
	@Path("{thread}")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String getThreadDump(
			@Parameter(description = "The name of the thread which is dumped.") @PathParam("thread") String threadName)
			throws StorageException {
		// The name must match exactly and is case-sensitive. All threads sharing that name are
		// dumped.
		return DebugDumpServiceBase
				.printToString(writer -> SupportRequestService.appendStackTracesOfThreads(writer,
						thread -> threadName.equals(thread.getName())));
	}

}
