/*
 * Serves stack-trace dumps of the server's threads, either as plain text or as an HTML page on
 * which each thread heading links to a dump of that thread alone. The text endpoints hand a writer
 * callback to DebugDumpServiceBase.printToString. The HTML page instead drives an HTMLWriter over
 * a StringWriter and passes that writer's methods to SupportRequestService as callbacks.
 */
package com.melnevo.service.system.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.base.debug.DebugDumpServiceBase;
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

/** Service for debugging Melnevo's internals in cases of unexpected behaviour or exceptions. */
@Path("api/system/debug/thread-dump")
public class DebugThreadDumpService extends ApiBase {

	static final String ENDPOINT = "thread-dump";

	@GET
	@Operation(description = "Dumps the stack traces for all currently running threads.", tags = {
			"Debugging"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String getAllThreadsDump() throws StorageException {
		// The two GET methods without a subpath share the root path, and the client's Accept
		// header chooses between this one and the HTML variant below.
		return DebugDumpServiceBase.printToString(SupportRequestService::appendStackTracesOfAllThreads);
	}

	@GET
	@Operation(description = "Dumps the stack traces for all currently running threads as HTML.", tags = {
			"Debugging"})
	@Produces(MediaType.TEXT_HTML)
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String getAllThreadsDumpAsHtml() {
		StringWriter stringWriter = new StringWriter();
		HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter));

		// Line breaks are suppressed because everything sits inside a PRE element, where any extra
		// newline would show on the page; newlines are added explicitly through addRawNewLine
		// instead.
		writer.setSuppressLineBreaks(true);
		writer.addHTML5Doctype();
		writer.openElement(EHTMLElement.HTML);
		writer.openElement(EHTMLElement.BODY);
		writer.openElement(EHTMLElement.PRE);
		// Passes raw-text output, a line writer that ends each line with a newline, a filter that
		// accepts every thread, and the heading writer that renders each thread as a link.
		SupportRequestService.appendStackTracesOfThreads(writer::addRawString, string -> {
			writer.addRawString(string);
			writer.addRawNewLine();
		}, thread -> true, thread -> writeTaskNameWithLink(thread, writer));
		writer.closeElement(EHTMLElement.PRE);
		writer.closeElement(EHTMLElement.BODY);
		writer.closeElement(EHTMLElement.HTML);
		writer.close();

		return stringWriter.toString();
	}

	/** Renders the thread and its state as a link to the dump of this single thread. */
	private static void writeTaskNameWithLink(Thread thread, HTMLWriter writer) {
		// The relative href resolves against the page URL api/system/debug/thread-dump, which
		// gives api/system/debug/thread-dump/<name>, the path that getThreadDump serves.
		writer.openElement(EHTMLElement.A, EHTMLAttribute.HREF, "thread-dump/" + thread.getName());
		writer.addText(thread.toString());
		writer.addText(" " + thread.getState());
		writer.closeElement(EHTMLElement.A);
		writer.addRawNewLine();
	}

	@GET
	@Operation(description = "Dumps the stack traces for a specific thread with the name specified as target in the URL.", tags = {
			"Debugging"})
	@Path("{thread}")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String getThreadDump(
			@PathParam("thread") @Parameter(description = "The name of the thread which is dumped.") String threadName)
			throws StorageException {
		// Threads are selected by exact name equality, so every thread that carries that name is
		// printed.
		return DebugDumpServiceBase.printToString(
				writer -> SupportRequestService.appendStackTracesOfThreads(writer,
						thread -> threadName.equals(thread.getName())));
	}

}
