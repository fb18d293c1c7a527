/*
 * A plain-text admin endpoint that reports the available AI engines and the stored usage counters.
 * For each engine it sends the fixed prompt "Who are you?" and prints the reply or the failure
 * message. It then prints the global usage index entries sorted by key.
 */
package com.melnevo.service.debug;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.ai.AiEngineUsageIndex;
import com.melnevo.core.ai.IAiEngineProvider;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

@Path("api/debug/ai-usage")
public class DebugAiUsageService extends DebugDumpServiceBase {
	@GET
	@Operation(summary = "Get AI usage information",
			description = "Returns textual information about the configured AI providers and the current usage statistics.", tags = {
					"Debugging"
			})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_PLAIN)
	public String getAiUsageStatistics() throws StorageException {
		return getDebugDumpResults();
	}

	@Override
	protected void generateDump(PrintWriter writer) throws StorageException {
		// Providers are listed first and usage second, so the usage section is always written,
		// even when no provider is configured.
		dumpAndRunAvailableAiProviders(writer);
		dumpUsage(writer);
	}

	private void dumpAndRunAvailableAiProviders(PrintWriter writer) {
		List<IAiEngineProvider.AiEngineDescription> aiEngineDescriptions = serviceInfo.getAiEngineProvider().listAvailableAiEngines();
		// With no engines available, only the notice is printed and no completion request is made.
		if (aiEngineDescriptions.isEmpty()) {
			writer.println("No AI provider configured");
			return;
		}

		for (IAiEngineProvider.AiEngineDescription description : aiEngineDescriptions) {
			writer.println(description.displayName() + " (" + description.internalName() + "):");
			// Only ServiceCallException is caught per engine, so one failing engine prints its
			// error and the loop moves on to the next.
			try {
				writer.println(serviceInfo.getAiEngineProvider().complete(description.internalName(), "Who are you?"));
			} catch (ServiceCallException e) {
				writer.println("Completion failed: " + e.getMessage());
			}
			writer.println();
		}
	}

	private void dumpUsage(PrintWriter writer) throws StorageException {
		writer.println("\nUsage:");

		AiEngineUsageIndex usageIndex = openGlobalIndex(AiEngineUsageIndex.class);
		Map<String, Long> usageData = usageIndex.getUsageData();
		// Keys are sorted so the listing order does not depend on the map's iteration order.
		for (String key : CollectionUtils.sort(usageData.keySet())) {
			writer.println(key + ": " + usageData.get(key));
		}
	}
}
