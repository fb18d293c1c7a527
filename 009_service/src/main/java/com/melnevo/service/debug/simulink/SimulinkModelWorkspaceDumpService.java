/*
 * Returns the model workspace data parsed from one Simulink model as pretty-printed JSON, at the
 * commit or branch named by the t parameter. The GET converts t into a history access option.
 * loadModel uses that option to open the BinaryElementIndex and parses the file through a
 * LazyModelLoader, and the model's modelWorkspace field is then serialized with JsonUtils. A model
 * that cannot be found or parsed becomes an HTTP error rather than a null result.
 */
package com.melnevo.service.debug.simulink;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.dependencies.simulink.LazyModelLoader;
import com.melnevo.index.resource.BinaryElementIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.Optional;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.simulink.model.SimulinkModel;

/** Service for debugging purposes */
@Path("api/projects/{project}/debug/simulink_model_workspace/{uniformPath}")
public class SimulinkModelWorkspaceDumpService extends ApiBase {

	/**
	 * Returns a string representation of the Model Workspace information we extract from the Simulink Model.
	 * 
	 * @throws StorageException
	 *             if project index cannot be read
	 */
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@GET
	@Operation(summary = "Dump model workspace information parsed from .slx file", description = "Returns a string "
			+ "representation of the Model Workspace information we extract from the Simulink Model.", tags = {
					"Debugging", "Simulink" })
	public String getModelWorkspaceDump(@PathParam("uniformPath") UniformPath uniformPath,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time "
					+ "(in milliseconds since 1970) for which the data should be provided. This can optionally be "
					+ "prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException, JsonSerializationException {
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		// loadModel never returns null: it either yields a parsed model or throws.
		SimulinkModel model = loadModel(uniformPath.toString(), historyAccessOption);
		// Serialization errors surface as the JsonSerializationException this method declares.
		return JsonUtils.serializeToJSONPrettyPrinted(model.modelWorkspace);
	}

	private SimulinkModel loadModel(String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		BinaryElementIndex index = openProjectIndex(BinaryElementIndex.class, historyAccessOption);
		Optional<SimulinkModel> model = new LazyModelLoader(index).getModelByUniformPath(uniformPath);
		// An empty result is split into two cases by checking whether the index holds raw content
		// for the path.
		if (model.isEmpty()) {
			if (index.getContent(uniformPath) != null) {
				// Content exists but did not parse into a model, so this is reported as a
				// server-side failure (HTTP 500).
				throw new InternalServerErrorException("Model cannot be parsed: " + uniformPath);
			} else {
				// No content under this path means the caller named an element that does not
				// exist, reported as HTTP 400.
				throw new BadRequestException("Unknown element: " + uniformPath);
			}
		}
		return model.get();
	}

}
