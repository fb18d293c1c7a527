package org.solmerio.lib.simulink.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.simulink.builder.SimulinkDataStorage;
import org.solmerio.lib.simulink.model.datahandler.GotoFromResolver;
import org.solmerio.lib.simulink.model.datahandler.ModelDataHandler;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * A Simulink model (or library, or subsystem file). The model is the root block of the block tree; it also holds the
 * block, line and annotation defaults, the model-level sections, the MATLAB objects, the model workspace and the
 * Stateflow machine.
 */
public class SimulinkModel extends SimulinkBlock {

	/** The data stored in the model workspace. */
	public final SimulinkDataStorage modelWorkspace = new SimulinkDataStorage();

	/** The uniform path of the file the model was read from. */
	private final String uniformPath;

	/** Whether this model is a library. */
	private final boolean isLibrary;

	/** Default parameters for all blocks. */
	private final Map<String, String> blockDefaults = new LinkedHashMap<>();

	/** Default parameters for blocks of a type (from {@code BlockParameterDefaults}). */
	private final Map<String, Map<String, String>> typeBlockDefaults = new HashMap<>();

	/** Default parameters for lines. */
	private final Map<String, String> lineDefaults = new LinkedHashMap<>();

	/** Default parameters for annotations. */
	private final Map<String, String> annotationDefaults = new LinkedHashMap<>();

	/** Parameters of named model sections (e.g. {@code ModelBrowserInfo}). */
	private final Map<String, Map<String, String>> sectionParameters = new LinkedHashMap<>();

	/** The MATLAB objects stored in the model. */
	private final List<SimulinkObject> objects = new ArrayList<>();

	/** The Stateflow machine or {@code null} if the model has no Stateflow content. */
	private @Nullable StateflowMachine stateflowMachine;

	/** Resolves other models (libraries, referenced models) by their simple name. */
	private final Function<String, SimulinkModel> modelResolver;

	/** The lazily created Goto/From resolver. */
	private @Nullable GotoFromResolver gotoFromResolver;

	/** Constructor. */
	public SimulinkModel(String name, String uniformPath, boolean isLibrary,
			Function<String, SimulinkModel> modelResolver) {
		super(name);
		this.uniformPath = uniformPath;
		this.isLibrary = isLibrary;
		this.modelResolver = modelResolver;
	}

	/** Returns the uniform path of the file the model was read from. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns whether the model is a library. */
	public boolean isLibraryModel() {
		return isLibrary || "library".equalsIgnoreCase(getDeclaredParameter("BlockDiagramType"));
	}

	/** Returns whether the model is a subsystem file (referenced by subsystem reference blocks). */
	public boolean isSubsystem() {
		return "subsystem".equalsIgnoreCase(getDeclaredParameter("BlockDiagramType"));
	}

	/** Resolves another model or library by its simple name (file name without extension), if known. */
	public Optional<SimulinkModel> resolveModel(String simpleName) {
		return Optional.ofNullable(modelResolver.apply(simpleName));
	}

	/** Returns the resolver for other models given to the builder. */
	public Function<String, SimulinkModel> getModelResolver() {
		return modelResolver;
	}

	@Override
	public @Nullable SimulinkBlock getParent() {
		return null;
	}

	@Override
	public SimulinkModel getModel() {
		return this;
	}

	@Override
	public @Nullable String getType() {
		return null;
	}

	/** Sets a default parameter for all blocks. */
	public void setBlockDefaultParameter(String name, String value) {
		blockDefaults.put(name, value);
	}

	/** Returns the default value of a block parameter or {@code null}. */
	public @Nullable String getBlockDefaultParameter(String name) {
		return blockDefaults.get(name);
	}

	/** Sets a default parameter for the blocks of a type. */
	public void setTypeBlockDefaultParameter(String type, String name, String value) {
		typeBlockDefaults.computeIfAbsent(type, key -> new LinkedHashMap<>()).put(name, value);
	}

	/** Returns the default value of a parameter for blocks of the given type or {@code null}. */
	public @Nullable String getTypeBlockDefaultParameter(String type, String name) {
		Map<String, String> defaults = typeBlockDefaults.get(type);
		if (defaults == null) {
			return null;
		}
		return defaults.get(name);
	}

	/** Returns the names of the default parameters for blocks of the given type. */
	public Set<String> getTypeBlockDefaultParameterNames(String type) {
		return Collections.unmodifiableSet(typeBlockDefaults.getOrDefault(type, Collections.emptyMap()).keySet());
	}

	/** Sets a default parameter for lines. */
	public void setLineDefaultParameter(String name, String value) {
		lineDefaults.put(name, value);
	}

	/** Returns the default value of a line parameter or {@code null}. */
	public @Nullable String getLineDefaultParameter(String name) {
		return lineDefaults.get(name);
	}

	/** Sets a default parameter for annotations. */
	public void setAnnotationDefaultParameter(String name, String value) {
		annotationDefaults.put(name, value);
	}

	/** Returns the default value of an annotation parameter or {@code null}. */
	public @Nullable String getAnnotationDefaultParameter(String name) {
		return annotationDefaults.get(name);
	}

	/** Sets a parameter of a named model section. */
	public void setParameter(String section, String name, String value) {
		sectionParameters.computeIfAbsent(section, key -> new LinkedHashMap<>()).put(name, value);
	}

	/** Returns the parameter of a named model section (e.g. {@code ModelBrowserInfo}) or {@code null}. */
	public @Nullable String getParameter(String section, String name) {
		Map<String, String> parameters = sectionParameters.get(section);
		if (parameters == null) {
			return null;
		}
		return parameters.get(name);
	}

	/** Adds a MATLAB object. */
	public void addObject(SimulinkObject object) {
		objects.add(object);
	}

	/** Returns the MATLAB objects stored in the model. */
	public UnmodifiableList<SimulinkObject> getObjects() {
		return CollectionUtils.asUnmodifiable(objects);
	}

	/** Returns the Stateflow machine or {@code null}. */
	public @Nullable StateflowMachine getStateflowMachine() {
		return stateflowMachine;
	}

	/** Sets the Stateflow machine. */
	public void setStateflowMachine(@Nullable StateflowMachine stateflowMachine) {
		this.stateflowMachine = stateflowMachine;
	}

	/** Returns the resolver for Goto and From blocks of this model (created on first use). */
	public GotoFromResolver getGotoFromResolver() {
		if (gotoFromResolver == null) {
			gotoFromResolver = ModelDataHandler.createGotoFromResolver(this);
		}
		return gotoFromResolver;
	}

	/**
	 * Returns the lines of the model and of all its subsystems. The flags have the meaning of
	 * {@link SimulinkUtils#listBlocksDepthFirst(SimulinkBlock, boolean, boolean)}: whether to descend into masked
	 * subsystems and into Stateflow blocks.
	 */
	public Set<SimulinkLine> getContainedLinesRecursively(boolean includeMaskedSubsystemContent,
			boolean includeStateflowBlockContent) {
		Set<SimulinkLine> lines = new LinkedHashSet<>(getContainedLines());
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(this, includeMaskedSubsystemContent,
				includeStateflowBlockContent)) {
			if (SimulinkUtils.isMaskedSubsystem(block) && !includeMaskedSubsystemContent
					|| block instanceof StateflowBlock
							&& !includeStateflowBlockContent) {
				continue;
			}
			lines.addAll(block.getContainedLines());
		}
		return lines;
	}
}
