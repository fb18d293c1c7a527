/*
 * Base for debug dumps that write text to a PrintWriter: a subclass implements generateDump, and
 * getDebugDumpResults runs it through printToString, which backs the writer with a StringWriter
 * and returns what was written. Subclasses that need input set it on the instance before calling
 * getDebugDumpResults.
 */
package com.melnevo.service.debug;

import com.melnevo.service.base.ApiBase;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.ConsumerWithException;

public abstract class DebugDumpServiceBase extends ApiBase {

    protected static final String XDOT_PARAMETER = "xdot";

    protected boolean xdotGraph = false;

    /**
     * Returns debug output as string.
     */
    public String getDebugDumpResults() throws StorageException {
        return printToString(this::generateDump);
    }

    /**
     * Returns the printed result as string
     */
    public static String printToString(ConsumerWithException<PrintWriter, StorageException> dumper) throws StorageException {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        // If the dumper throws, the exception propagates and no partial text is returned.
        dumper.accept(printWriter);
        printWriter.close();
        return stringWriter.toString();
    }

    protected abstract void generateDump(PrintWriter printWriter) throws StorageException;
}
