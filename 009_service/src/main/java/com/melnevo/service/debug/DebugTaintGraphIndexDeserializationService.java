/*
 * Exposes an administrator-only text endpoint that tries to deserialize every entry of a project's
 * method taint graph index at a chosen commit and reports the entries that fail. The index is the
 * plain or the enriched variant, chosen by the request flag. checkTaintGraphIndex buffers the
 * report in memory and generateDump fills it: first a count line, then, for each failing key, the
 * key, the error message and the stored bytes in hex.
 */
package com.melnevo.service.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.dataflow.taintpropagation.methodindex.EnrichedMethodTaintGraphIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodTaintGraphIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodTaintGraphIndexBase;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Service for checking the deserialization of (MethodTaint)GraphIndices
 */
@Path("api/projects/{project}/debug/taint-graph-indices")
public class DebugTaintGraphIndexDeserializationService extends ApiBase {

	/**
	 * Checks deserialization of the taint graph index. {@code @checkEnrichedIndex = false} checks
	 * {@link MethodTaintGraphIndex}, {@code @checkEnrichedIndex = true} checks
	 * {@link EnrichedMethodTaintGraphIndex}
	 */
	@GET
	@Operation(summary = "Check deserialization of entries in TaintGraphIndex", description = "", tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_PLAIN)
	public String checkTaintGraphIndex(
			@QueryParam("t") @Parameter(required = true) UnresolvedCommitDescriptor commit,
			@QueryParam("checkEnrichedIndex") @Parameter(required = true) boolean checkEnrichedIndex)
			throws StorageException {
		// The whole report is built in memory and returned as one plain-text string, so its size
		// grows with the number of failing entries.
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		generateDump(printWriter, commit, checkEnrichedIndex);
		// Closing the PrintWriter flushes it before the buffer is read; the StringWriter itself
		// needs no closing.
		printWriter.close();
		return stringWriter.toString();
	}

	/**
	 * Generates a dump of the deserialization errors for all files of the indicated index.
	 */
	protected void generateDump(PrintWriter writer, UnresolvedCommitDescriptor commit, boolean checkEnrichedIndex)
			throws StorageException {
		// Both branches resolve the commit the same way; the flag only picks the index class, and
		// the wildcard type lets one loop serve both.
		MethodTaintGraphIndexBase<?> subject = checkEnrichedIndex
				? getProjectStorageSystem().openProjectIndex(EnrichedMethodTaintGraphIndex.class,
						determineHistoryOption(commit))
				: getProjectStorageSystem().openProjectIndex(MethodTaintGraphIndex.class,
						determineHistoryOption(commit));

		// Every key is checked, and the header reports the key count as uniform paths, e.g.
		// "Checking Taint Graphs for 3 uniform paths".
		List<String> keys = subject.getAllKeys();
		writer.println("Checking Taint Graphs for " + keys.size() + " uniform paths");
		for (String key : keys) {
			try {
				// The result is discarded: the call only forces deserialization, and success
				// prints nothing.
				subject.getMethodTaintGraphs(key);
			} catch (Throwable ex) {
				// Throwable is caught, errors included, so one bad entry never stops the loop. A
				// null message prints as "null".
				writer.println("Exception while deserializing graphs in file " + key);
				writer.println(ex.getMessage());
				writer.println("Raw entry value:");
				// The raw value is read separately from the failed load, so the undecoded bytes
				// appear even when deserialization throws.
				writer.println(Hex.encodeHexString(subject.getRawValue(key)));
			}
		}
	}

}
