package com.melnevo.service.base.debug;

import com.melnevo.service.base.ApiBase;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.ConsumerWithException;

/**
 * Base for debug services that render their dump as text through a PrintWriter; subclasses set
 * xdotGraph from the request before calling getDebugDumpResults.
 */
public abstract class DebugDumpServiceBase extends ApiBase {

	protected static final String XDOT_PARAMETER = "xdot";
	protected boolean xdotGraph = false;

	/** Generates the debug data. */
	protected abstract void generateDump(PrintWriter writer) throws StorageException;

	/** Returns the debug information dumped to a {@link String}. */
	public String getDebugDumpResults() throws StorageException {
		return printToString(this::generateDump);
	}

	/** Dumps the output of the given function to a {@link String}. */
	public static String printToString(
			ConsumerWithException<PrintWriter, StorageException> dumper) throws StorageException {
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		dumper.accept(printWriter);
		// Closing flushes any buffered output into the StringWriter before its contents are read.
		printWriter.close();
		return stringWriter.toString();
	}

}
