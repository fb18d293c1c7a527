/*
 * Read-only endpoint that asks the injected model provider for its registered chat and embedding
 * model names and returns both lists in one payload.
 */
package com.melnevo.service.ai;

import com.melnevo.core.ai.IAiModelProvider;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import org.jspecify.annotations.NullMarked;

@Path("api/ai/model-names")
@NullMarked
public class AiModelNamesService extends ApiBase {

	@Inject
	private IAiModelProvider aiModelProvider;

	/**
	 * Callers need the permission to edit server options, not a separate AI permission.
	 */
	@GET
	@Operation(
		summary = "List registered AI model names",
		description = "Returns the fully qualified names of all currently registered chat and embedding models. " +
			"Used to offer suggestions when configuring model routing.",
		tags = "AI")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_SERVER_OPTIONS)
	public AiModelNamesDto getModelNames() {
		// The provider is queried on every call, so the lists reflect whatever models are
		// registered at request time; nothing is cached here.
		return new AiModelNamesDto(
			aiModelProvider.listChatModelNames(),
			aiModelProvider.listEmbeddingModelNames());
	}
}
