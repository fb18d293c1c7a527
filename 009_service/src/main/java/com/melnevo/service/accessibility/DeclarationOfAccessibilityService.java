/*
 * Serves a markdown declaration, read from a configuration file, through a GET endpoint that needs
 * no login. The text lives in a single static holder. The holder reads the file once when the
 * class is initialized and keeps the result, including the absence of a file, until a request sets
 * force-reload. A missing or unreadable file yields an empty value, which the endpoint turns into
 * a null body.
 */
package com.melnevo.service.accessibility;

import com.melnevo.commons.MelnevoInstallationUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authentication.RequiresNoLogin;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.jetbrains.annotations.VisibleForTesting;

@Path("api/accessibility")
public class DeclarationOfAccessibilityService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Looked up through MelnevoInstallationUtils.locateConfigFile and also quoted in the generated
	 * API description.
	 */
	private static final String DECLARATION_OF_ACCESSIBILITY_FILE_NAME = "declaration_of_accessibility.md";

	/** Holder, so it is only created once on demand when the class is loaded first */
	private static final DeclarationHolder DECLARATION_HOLDER = new DeclarationHolder();

	@Operation(
			summary = "Get the declaration of accessibility",
			description = "Returns the declaration of accessibility as found in the configuration directory " +
					"(file name: '" + DECLARATION_OF_ACCESSIBILITY_FILE_NAME + "'). To avoid unnecessary IO lookups, the declaration (or non-existent declaration) " +
					"is locally cached until a reload is forced.",
			tags = "Miscellaneous"
	)
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "Contains the configured declaration of accessibility",
					content = @Content(schema = @Schema(type = "string"))),
			@ApiResponse(responseCode = "204", description = "No declaration of accessibility is present")
	})
	@GET
	@Path("declaration")
	@RequiresNoLogin
	@Produces("text/markdown")
	public @Nullable String getDeclarationOfAccessibility(
			@QueryParam("force-reload")
			@Parameter(description = "Whether a reload should be forced.")
			boolean forceReload
	) {
		// An empty holder value becomes null, which JAX-RS answers with status 204 as documented
		// above.
		return DECLARATION_HOLDER.getDeclarationOfAccessibility(forceReload).orElse(null);
	}

	private static class DeclarationHolder {

		/**
		 * Empty when the file was not found or could not be read; both the loader and
		 * setLoadedValue produce an Optional, so this field is never null.
		 */
		private Optional<String> loadedValue;

		private DeclarationHolder() {
			// Reads the file during construction, so the first request already sees a loaded
			// value.
			this.loadedValue = loadDeclarationOfAccessibility();
		}

		/**
		 * If {@code forceReload} is unset, {@link #loadedValue} will be returned.
		 * If set, we will always try to reload the declaration, not using any local values.
		 */
		public Optional<String> getDeclarationOfAccessibility(boolean forceReload) {
			if (forceReload) {
				// The fresh result replaces the cache even when it is empty, so a file removed
				// since the last load is also reported as absent to later calls without
				// force-reload.
				loadedValue = loadDeclarationOfAccessibility();
			}
			return loadedValue;
		}

		/** Used only for testing. */
		@VisibleForTesting
		void setLoadedValue(String loadedValue) {
			this.loadedValue = Optional.ofNullable(loadedValue);
		}

		/** Actually performs the loading of the declaration. */
		private static Optional<String> loadDeclarationOfAccessibility() {
			Optional<File> file = MelnevoInstallationUtils.locateConfigFile(DECLARATION_OF_ACCESSIBILITY_FILE_NAME);
			if (file.isPresent()) {
				try {
					// Reads the entire file as one UTF-8 string.
					return Optional.of(FileSystemUtils.readFileUTF8(file.get()));
				} catch (IOException e) {
					// A read failure is only logged and falls through to the empty result, so
					// callers see it the same way as a missing file, and it stays cached.
					LOGGER.warn("Failed to read declaration of accessibility", e);
				}
			}

			return Optional.empty();
		}

	}

	/** Resets the loaded content and makes sure we actually load the given parameter on the next service call */
	@VisibleForTesting
	static void setCachedDeclarationValue(String content) {
		// A null content caches the absent state, so the endpoint returns null until a forced
		// reload.
		DECLARATION_HOLDER.setLoadedValue(content);
	}

}
