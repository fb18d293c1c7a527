/*
 * Serves one view of a Simulink model as UI display data. It resolves the uniform path to a unique
 * architecture element path and loads the model from the binary element index at the requested
 * commit. It then finds the element named by the sub-system qualified name and converts it by its
 * runtime type. A block also gets the opaque-library predicate, propagated signal labels and
 * resolved data types. The request's history option is stored in a field that `getSimulinkModel`
 * sets first and `loadModel` reads afterwards, so the call order matters.
 */
package com.melnevo.service.resource.simulink;

import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.dependencies.simulink.LazyModelLoader;
import com.melnevo.index.resource.BinaryElementIndex;
import com.melnevo.index.resource.ResourceServiceUtils;
import com.melnevo.index.resource.SimulinkSignalLabelIndex;
import com.melnevo.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import com.melnevo.index.simulink.option.SimulinkOpaqueLibrariesOption;
import com.melnevo.index.simulink.signal_type.SimulinkOutputDataTypeIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.Optional;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.model.ParameterizedElement;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkPropagatedSignalLabels;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTruthTable;
import org.solmerio.lib.simulink.ui.SimulinkBlockUIData;
import org.solmerio.lib.simulink.ui.SimulinkChartUiData;
import org.solmerio.lib.simulink.ui.SimulinkQualifiedNameResolver;
import org.solmerio.lib.simulink.ui.SimulinkUiDataBase;
import org.solmerio.lib.simulink.ui.StateflowNodeUiData;
import org.solmerio.lib.simulink.ui.StateflowTransitionUiData;

/**
 * The `.*` pattern lets the uniform path template variable span several path segments, slashes
 * included.
 */
@Path("api/projects/{project}/simulink/model/{uniformPath: .*}")
public class SimulinkModelService extends ApiBase {

	/**
	 * Prefix of qualified names for Simulink blocks
	 */
	private static final String SIMULINK_BLOCK_PREFIX = "SimulinkBlock:";

	/**
	 * Set at the start of each `getSimulinkModel` call and read later by `loadModel`, which takes
	 * no history option of its own.
	 */
	private HistoryAccessOption historyAccessOption;

	/**
	 * Returns the content for the specified view in a simulink model (mdl and
	 * slx). The view can be the model itself, a subsystem, a Stateflow subchart,
	 * a Simulink Function node in Stateflow, ... .
	 */
	@GET
	@Operation(summary = "Get simulink model", description = "Returns the content for the specified view in a simulink model (mdl and slx). The view can be the model itself, a subsystem, a Stateflow subchart, a Simulink Function node in Stateflow, ... .", tags = "Simulink", responses = {
			@ApiResponse(description = "The simulink model",
					content = @Content(schema = @Schema(implementation = SimulinkBlockData.class),
							mediaType = "application/json")) })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class,
			SimulinkOpaqueLibrariesOptionContributor.class })
	public SimulinkUiDataBase getSimulinkModel(@PathParam("uniformPath") String uniformPath,
			@QueryParam("sub-system") @Parameter(description = "Specifies the sub system (or sub chart) to be returned. If not set, the UI data for the model itself will be returned.") @DefaultValue("") String subSystem,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// This must run before `loadModel`, which opens its index with this field.
		historyAccessOption = determineHistoryOption(commit);
		// A qualified name such as `SimulinkBlock:Model/Sub` becomes `Model/Sub` before the lookup
		// in the model.
		String subSystemQualifiedName = StringUtils.stripPrefix(subSystem, SIMULINK_BLOCK_PREFIX);

		// The mapping index is opened at the same commit as all later reads. An empty result means
		// no unique architecture element was found.
		Optional<String> resolvedPathOptional = ResourceServiceUtils.resolveUniqueArchitectureElementPath(uniformPath,
				openProjectIndex(MetricsToArchitectureMetricsMappingIndex.class, historyAccessOption));

		// An unresolvable path yields a 400 response rather than an empty body.
		String resolvedPath = resolvedPathOptional
				.orElseThrow(() -> new BadRequestException("Unknown element: " + uniformPath));
		SimulinkModel model = loadModel(resolvedPath);

		ParameterizedElement resolvedElement = SimulinkQualifiedNameResolver.findElementInModel(model,
				subSystemQualifiedName);

		// Returning null from a JAX-RS resource method produces a 204 No Content response.
		if (resolvedElement == null) {
			return null;
		}

		// Only blocks need the extra project data. Signal labels and data types are looked up by
		// the resolved path of the whole model file, not of the selected subsystem.
		if (resolvedElement instanceof SimulinkBlock) {
			// The loaded model resolves referenced models by name through the same index and commit.
			var modelResolver = model.getModelResolver();

			// Project options are read without a history option, just as
			// `SimulinkOpaqueLibrariesOptionContributor` reads them. The ETag therefore tracks the
			// same option values that are used here.
			var projectOptionIndex = openProjectIndex(ProjectOptionIndex.class, null);
			var option = SimulinkOpaqueLibrariesOption.loadFromIndex(projectOptionIndex);
			SimulinkSignalLabelIndex signalLabelIndex = openProjectIndex(SimulinkSignalLabelIndex.class,
					historyAccessOption);
			SimulinkPropagatedSignalLabels propagatedSignalLabels = signalLabelIndex.getSignalLabels(resolvedPath);

			SimulinkOutputDataTypeIndex simulinkOutputDataTypeIndex = openProjectIndex(
					SimulinkOutputDataTypeIndex.class, historyAccessOption);
			SimulinkResolvedDataTypes propagatedDataTypes = simulinkOutputDataTypeIndex
					.getResolvedDataTypes(resolvedPath);

			return new SimulinkBlockUIData((SimulinkBlock) resolvedElement, modelResolver,
					option.getOpaqueLibrariesPatternAsPredicate(), propagatedSignalLabels, propagatedDataTypes);
		}

		if (resolvedElement instanceof StateflowNodeBase) {
			return new StateflowNodeUiData((StateflowNodeBase) resolvedElement);
		}

		if (resolvedElement instanceof StateflowChart) {
			// Charts nested inside a MATLAB-function state or a truth table produce a 204 instead
			// of display data.
			if (elementUiNotImplemented((StateflowChart) resolvedElement)) {
				return null;
			}
			return new SimulinkChartUiData((StateflowChart) resolvedElement);
		}

		// Any other element type, for example one that is neither a block, a Stateflow node nor a
		// chart, yields a 400 naming its class.
		throw new BadRequestException("Could not resolve path to a Stateflow or Simulink element. Found a "
				+ resolvedElement.getClass() + ", which can't be converted to UI display data.");
	}

	/** Check if a frontend UI display data type is implemented for charts */
	private static boolean elementUiNotImplemented(StateflowChart resolvedElement) {
		// A top-level chart with no parent is always displayable.
		if (resolvedElement.getParent() == null) {
			return false;
		}
		// A parent state counts only if it is flagged as a MATLAB function. Any parent other than
		// such a state or a truth table leaves the chart displayable.
		if (resolvedElement.getParent() instanceof StateflowState
				&& ((StateflowState) resolvedElement.getParent()).isMatlabFunction()) {
			return true;
		}
		return resolvedElement.getParent() instanceof StateflowTruthTable;
	}

	/** Loads and returns the requested model. */
	private SimulinkModel loadModel(String uniformPath) throws StorageException {
		// The index opens at the commit chosen by the last `determineHistoryOption` call in
		// `getSimulinkModel`. Referenced models are resolved through this loader as well.
		BinaryElementIndex index = openProjectIndex(BinaryElementIndex.class, historyAccessOption);
		LazyModelLoader modelLoader = new LazyModelLoader(index);

		Optional<SimulinkModel> model = modelLoader.getModelByUniformPath(uniformPath);
		// An empty result is split into two cases. If the path has no stored content, it is
		// unknown and the response is 400. If the content exists but no model came out of it,
		// parsing failed and the response is 500.
		if (model.isEmpty()) {
			if (index.getContent(uniformPath) == null) {
				throw new BadRequestException("Unknown element: " + uniformPath);
			} else {
				throw new InternalServerErrorException("Model cannot be parsed: " + uniformPath);
			}
		}
		return model.get();
	}

	/**
	 * A memberless marker type. It exists only so the OpenAPI response schema of
	 * `getSimulinkModel` can list these UI data classes as alternatives.
	 */
	@Schema(oneOf = { SimulinkChartUiData.class, StateflowTransitionUiData.class, StateflowNodeUiData.class,
			SimulinkBlockUIData.class })
	public static interface SimulinkBlockData {

	}
}
