package org.solmerio.lib.simulink.builder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.simulink.model.SimulinkAnnotation;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkObject;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.model.SimulinkPortBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Builds a {@link SimulinkModel} from a {@code .mdl} or {@code .slx} file: the block tree with parameters and ports,
 * the lines (one per branch), annotations, defaults, model sections and objects, and the Stateflow machine (see
 * {@link StateflowBuilder}). Library links are resolved with the given model resolver (by library name).
 */
public class SimulinkModelBuilder {

	/** The part of an {@code .slx} file holding the block diagram. */
	private static final String BLOCK_DIAGRAM_PART = "simulink/blockdiagram.xml";

	/** The folder of an {@code .slx} file holding separately stored systems. */
	private static final String SYSTEMS_FOLDER = "simulink/systems/";

	/** The part of an {@code .slx} file holding the Stateflow content. */
	private static final String STATEFLOW_PART = "stateflow/stateflow.xml";

	/** Model sections handled explicitly (all others become objects and section parameters). */
	private static final Set<String> HANDLED_SECTIONS = Set.of("System", "BlockDefaults", "LineDefaults",
			"AnnotationDefaults", "BlockParameterDefaults");

	/** The model being built. */
	private final SimulinkModel model;

	/** The parts of an {@code .slx} file (empty for {@code .mdl}). */
	private final Map<String, byte[]> slxParts;

	/** The blocks by SID (for lines referring to SIDs). */
	private final Map<String, SimulinkBlock> blocksBySid = new HashMap<>();

	private SimulinkModelBuilder(SimulinkModel model, Map<String, byte[]> slxParts) {
		this.model = model;
		this.slxParts = slxParts;
	}

	/**
	 * Builds the model from the file content; the format is chosen by the extension of the uniform path
	 * ({@code .slx} zip or {@code .mdl} text).
	 */
	public static SimulinkModel buildModel(byte[] content, String uniformPath,
			Function<String, SimulinkModel> modelResolver) throws IOException, SimulinkModelBuildingException {
		if (uniformPath.toLowerCase().endsWith(".slx")) {
			return buildSlxModel(XmlSectionReader.readZipEntries(new ByteArrayInputStream(content)), uniformPath,
					modelResolver);
		}
		return buildMdlModel(new String(content, StandardCharsets.UTF_8), uniformPath, modelResolver);
	}

	/** Builds the model from the text of an {@code .mdl} file. */
	public static SimulinkModel buildMdlModel(String content, String uniformPath,
			Function<String, SimulinkModel> modelResolver) throws SimulinkModelBuildingException {
		ModelSection root = MdlFileParser.parse(content);
		ModelSection modelSection = findModelSection(root);
		SimulinkModel model = createModel(modelSection, uniformPath, modelResolver);
		new SimulinkModelBuilder(model, Map.of()).build(modelSection);
		ModelSection stateflow = root.getFirstChild("Stateflow");
		if (stateflow != null) {
			StateflowBuilder.buildFlat(model, stateflow);
		}
		return model;
	}

	/** Builds the model from the parts of an {@code .slx} file. */
	public static SimulinkModel buildSlxModel(Map<String, byte[]> parts, String uniformPath,
			Function<String, SimulinkModel> modelResolver) throws SimulinkModelBuildingException {
		byte[] blockDiagram = parts.get(BLOCK_DIAGRAM_PART);
		if (blockDiagram == null) {
			throw new SimulinkModelBuildingException(uniformPath + " has no " + BLOCK_DIAGRAM_PART);
		}
		ModelSection root = XmlSectionReader.parseXml(blockDiagram);
		ModelSection modelSection = findModelSection(root);
		SimulinkModel model = createModel(modelSection, uniformPath, modelResolver);
		new SimulinkModelBuilder(model, parts).build(modelSection);
		byte[] stateflow = parts.get(STATEFLOW_PART);
		if (stateflow != null) {
			StateflowBuilder.buildNested(model, XmlSectionReader.parseXml(stateflow));
		}
		return model;
	}

	/** Finds the {@code Model} or {@code Library} section (possibly the root itself). */
	private static ModelSection findModelSection(ModelSection root) throws SimulinkModelBuildingException {
		if (isModelSection(root)) {
			return root;
		}
		for (ModelSection child : root.getChildren()) {
			if (isModelSection(child)) {
				return child;
			}
		}
		throw new SimulinkModelBuildingException("No Model or Library section found");
	}

	/** Returns whether the section is a model, library or subsystem file section. */
	private static boolean isModelSection(ModelSection section) {
		return Set.of("Model", "Library", "Subsystem").contains(section.getName());
	}

	/** Creates the model object. */
	private static SimulinkModel createModel(ModelSection section, String uniformPath,
			Function<String, SimulinkModel> modelResolver) {
		String name = section.getParameter("Name");
		if (name == null) {
			name = SimulinkUtils.extractSimpleFileName(uniformPath);
		}
		return new SimulinkModel(name, uniformPath, "Library".equals(section.getName()), modelResolver);
	}

	/** Builds the model content from its section. */
	private void build(ModelSection modelSection) throws SimulinkModelBuildingException {
		modelSection.getParameters().forEach(model::setParameter);
		copyParameters(modelSection.getFirstChild("BlockDefaults"), model::setBlockDefaultParameter);
		copyParameters(modelSection.getFirstChild("LineDefaults"), model::setLineDefaultParameter);
		copyParameters(modelSection.getFirstChild("AnnotationDefaults"), model::setAnnotationDefaultParameter);
		ModelSection parameterDefaults = modelSection.getFirstChild("BlockParameterDefaults");
		if (parameterDefaults != null) {
			for (ModelSection block : parameterDefaults.getChildren("Block")) {
				String type = block.getParameter(SimulinkBlock.BLOCK_TYPE_PARAMETER);
				if (type != null) {
					block.getParameters().forEach((key, value) -> model.setTypeBlockDefaultParameter(type, key, value));
				}
			}
		}
		for (ModelSection section : modelSection.getChildren()) {
			if (HANDLED_SECTIONS.contains(section.getName())) {
				continue;
			}
			section.getParameters().forEach((key, value) -> model.setParameter(section.getName(), key, value));
			String objectName = section.getParameter("Name");
			SimulinkObject object = new SimulinkObject(objectName == null ? section.getName() : objectName);
			section.getParameters().forEach(object::setParameter);
			model.addObject(object);
		}
		ModelSection system = modelSection.getFirstChild("System");
		if (system != null) {
			buildSystem(model, system);
		}
		resolveLibraryLinks();
	}

	/** Copies the parameters of a section (if present) with the given setter. */
	private static void copyParameters(@Nullable ModelSection section,
			BiConsumer<String, String> setter) {
		if (section != null) {
			section.getParameters().forEach(setter);
		}
	}

	/** Builds the content of a system: blocks, lines and annotations. */
	private void buildSystem(SimulinkBlock parent, ModelSection system) throws SimulinkModelBuildingException {
		system = resolveSystemReference(system);
		system.getParameters().forEach(parent::setSystemSectionParameter);
		for (ModelSection blockSection : system.getChildren("Block")) {
			buildBlock(parent, blockSection);
		}
		for (ModelSection lineSection : system.getChildren("Line")) {
			buildLine(parent, lineSection, lineSection, "");
		}
		for (ModelSection annotationSection : system.getChildren("Annotation")) {
			SimulinkAnnotation annotation = new SimulinkAnnotation(parent);
			annotationSection.getParameters().forEach(annotation::setParameter);
		}
	}

	/** Loads a system stored in a separate part of an {@code .slx} file ({@code <System Ref="system_2"/>}). */
	private ModelSection resolveSystemReference(ModelSection system) throws SimulinkModelBuildingException {
		String reference = system.getParameter("Ref");
		if (reference == null) {
			return system;
		}
		byte[] content = slxParts.get(SYSTEMS_FOLDER + reference + ".xml");
		if (content == null) {
			throw new SimulinkModelBuildingException("Referenced system " + reference + " not found");
		}
		return XmlSectionReader.parseXml(content);
	}

	/** Builds a block with its ports and (for subsystems) its content. */
	private void buildBlock(SimulinkBlock parent, ModelSection section) throws SimulinkModelBuildingException {
		String name = section.getParameter("Name");
		if (name == null) {
			throw new SimulinkModelBuildingException("Block without name in " + parent.getId());
		}
		SimulinkBlock block;
		String sfBlockType = section.getParameter("SFBlockType");
		if (sfBlockType != null && !"NONE".equals(sfBlockType) || "Stateflow".equals(section.getParameter("MaskType"))) {
			block = new StateflowBlock(name);
		} else {
			block = new SimulinkBlock(name);
		}
		section.getParameters().forEach(block::setParameter);
		parent.addSubBlock(block);
		String sid = section.getParameter("SID");
		if (sid != null) {
			blocksBySid.put(sid, block);
		}
		String ports = section.getParameter("Ports");
		if (ports != null) {
			SimulinkPortBuilder.createPorts(block, SimulinkUtils.getDoubleParameterArray(ports));
		}
		int outPortNumber = 1;
		for (ModelSection portSection : section.getChildren("Port")) {
			String index = portSection.getParameter("PortNumber");
			if (index == null) {
				index = String.valueOf(outPortNumber);
			}
			outPortNumber++;
			SimulinkOutPort port = (SimulinkOutPort) SimulinkPortBuilder.getOrCreatePort(block, index, false);
			portSection.getParameters().forEach(port::setParameter);
		}
		for (ModelSection child : section.getChildren()) {
			if (!"System".equals(child.getName()) && !"Port".equals(child.getName())) {
				child.getParameters().forEach((key, value) -> block.setParameter(child.getName() + "." + key, value));
			}
		}
		ModelSection system = section.getFirstChild("System");
		if (system != null) {
			buildSystem(block, system);
		}
	}

	/**
	 * Builds the lines of a line section. A line with branches becomes one line per branch, all starting at the
	 * source port; the points of trunk and branch are concatenated.
	 */
	private void buildLine(SimulinkBlock container, ModelSection trunk, ModelSection section, String points) {
		String allPoints = joinPoints(points, section.getParameter("Points"));
		List<ModelSection> branches = section.getChildren("Branch");
		if (!branches.isEmpty()) {
			for (ModelSection branch : branches) {
				buildLine(container, trunk, branch, allPoints);
			}
			return;
		}
		SimulinkOutPort srcPort = (SimulinkOutPort) findPort(container, trunk, "Src", false);
		SimulinkInPort dstPort = (SimulinkInPort) findPort(container, section, "Dst", true);
		SimulinkLine line = new SimulinkLine(srcPort, dstPort, container);
		for (Map.Entry<String, String> entry : trunk.getParameters().entrySet()) {
			if (!entry.getKey().startsWith("Dst")) {
				line.setParameter(entry.getKey(), entry.getValue());
			}
		}
		section.getParameters().forEach(line::setParameter);
		if (!allPoints.isEmpty()) {
			line.setParameter("Points", "[" + allPoints + "]");
		}
	}

	/** Joins the point lists (in {@code [x, y; x, y]} syntax) of trunk and branch. */
	private static String joinPoints(String points, @Nullable String morePoints) {
		if (morePoints == null) {
			return points;
		}
		String inner = morePoints.trim().replaceAll("^\\[|\\]$", "").trim();
		if (inner.isEmpty()) {
			return points;
		}
		if (points.isEmpty()) {
			return inner;
		}
		return points + "; " + inner;
	}

	/**
	 * Finds the port of a line end: either {@code SrcBlock}/{@code SrcPort} (block name and port) or {@code Src}
	 * ({@code SID#out:1}); the port is created if the block does not declare it.
	 */
	private @Nullable SimulinkPortBase findPort(SimulinkBlock container, ModelSection section, String prefix, boolean isInPort) {
		String blockName = section.getParameter(prefix + "Block");
		String portIndex = section.getParameter(prefix + "Port");
		SimulinkBlock block = null;
		if (blockName != null) {
			block = container.getSubBlock(blockName);
		} else {
			String endpoint = section.getParameter(prefix);
			if (endpoint != null && endpoint.contains("#")) {
				block = blocksBySid.get(endpoint.substring(0, endpoint.indexOf('#')));
				portIndex = endpoint.substring(endpoint.indexOf('#') + 1);
				if (portIndex.contains(":")) {
					portIndex = portIndex.substring(portIndex.indexOf(':') + 1);
				}
			}
		}
		if (block == null || portIndex == null) {
			return null;
		}
		return SimulinkPortBuilder.getOrCreatePort(block, portIndex, isInPort);
	}

	/**
	 * Resolves library links: reference blocks get the type of the library block they link to, if the library can be
	 * resolved.
	 */
	private void resolveLibraryLinks() {
		List<SimulinkBlock> references = new ArrayList<>();
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, true, true)) {
			if (block.isOfType("Reference") && block.getSourceBlock() != null) {
				references.add(block);
			}
		}
		for (SimulinkBlock reference : references) {
			List<String> path = SimulinkBlock.splitPath(reference.getSourceBlock());
			SimulinkModel library = model.resolveModel(path.getFirst()).orElse(null);
			if (library == null) {
				continue;
			}
			SimulinkBlock libraryBlock = library;
			for (int i = 1; i < path.size() && libraryBlock != null; i++) {
				libraryBlock = libraryBlock.getSubBlock(path.get(i));
			}
			if (libraryBlock != null && libraryBlock != library) {
				reference.setResolvedLibraryType(libraryBlock.getResolvedType());
			}
		}
	}
}
