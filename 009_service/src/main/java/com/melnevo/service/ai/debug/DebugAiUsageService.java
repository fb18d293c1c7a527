/*
 * Serves a plain-text debug report to callers holding the administrative-services global
 * permission. The GET endpoint returns the base class's dump result, and generateDump supplies its
 * content. The report lists the available chat and embedding model names, then the usage counters
 * read from the global usage index.
 */
package com.melnevo.service.ai.debug;

import com.melnevo.core.ai.AiEngineUsageIndex;
import com.melnevo.core.ai.DefaultAiModelProvider;
import com.melnevo.core.ai.IAiModelProvider;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.base.debug.DebugDumpServiceBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.io.PrintWriter;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Provides debugging information about the AI usage */
@Path("api/ai/debug/usage")
public class DebugAiUsageService extends DebugDumpServiceBase {

	@Inject
	private IAiModelProvider aiModelProvider;

	@GET
	@Operation(summary = "Get AI usage information", description = "Returns textual information about the configured AI providers and the current usage statistics.", tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_PLAIN)
	public String getAiUsageStatistics() throws StorageException {
		return getDebugDumpResults();
	}

	@Override
	protected void generateDump(PrintWriter writer) throws StorageException {
		// The model listing is written before the usage section, so the report always starts with
		// the providers.
		dumpAndRunAvailableAiProviders(writer);
		dumpUsage(writer);
	}

	private void dumpAndRunAvailableAiProviders(PrintWriter writer) {
		// Only the default provider exposes the listing methods; any other implementation gets a
		// single warning line instead of model names.
		if (aiModelProvider instanceof DefaultAiModelProvider defaultAiModelProvider) {
			writer.println("# Available chat models");
			defaultAiModelProvider.listChatModelNames().forEach(writer::println);
			writer.println();
			writer.println("# Available embedding models");
			defaultAiModelProvider.listEmbeddingModelNames().forEach(writer::println);
			writer.println();
		} else {
			writer.println("AI provider not the expected default provider!");
		}
	}

	private void dumpUsage(PrintWriter writer) throws StorageException {
		writer.println("# Usage");
		AiEngineUsageIndex usageIndex = openGlobalIndex(AiEngineUsageIndex.class);
		var usageData = usageIndex.getUsageData();
		// Keys are sorted so the output order is stable between calls, e.g. keys "b" and "a" print
		// "a" first.
		for (String key : CollectionUtils.sort(usageData.keySet())) {
			writer.println(key + ": " + usageData.get(key));
		}
	}
}
