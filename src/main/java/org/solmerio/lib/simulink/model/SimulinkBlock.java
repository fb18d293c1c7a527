package org.solmerio.lib.simulink.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableCollection;
import org.solmerio.lib.simulink.model.datahandler.BlockLayoutData;
import org.solmerio.lib.simulink.model.datahandler.ModelDataHandler;

/**
 * A block of a Simulink model. Blocks form a tree: subsystems contain sub blocks, lines and annotations. The ports of
 * a block are addressed by their index ("1", "2", ... or "enable", "trigger", ... for special ports).
 */
public class SimulinkBlock extends SimulinkElementBase {

	/** Name of the block type parameter. */
	public static final String BLOCK_TYPE_PARAMETER = "BlockType";

	/** Name of the parameter holding the source (library) block of a reference block. */
	public static final String SOURCE_BLOCK_PARAMETER = "SourceBlock";

	/** Name of the parameter holding the mask type or library block type of a reference block. */
	public static final String SOURCE_TYPE_PARAMETER = "SourceType";

	/** Trailing digits that Simulink appends to default block names. */
	private static final Pattern TRAILING_DIGITS = Pattern.compile("\\d+$");

	/** Default names that differ from the block type. */
	private static final Map<String, String> DEFAULT_NAMES_BY_TYPE = Map.of("SubSystem", "Subsystem", "Inport", "In",
			"Outport", "Out", "Sum", "Add", "Product", "Product", "RelationalOperator", "Relational Operator",
			"Logic", "Logical Operator", "UnitDelay", "Unit Delay", "DiscreteIntegrator", "Discrete-Time Integrator");

	/** The name of the block. */
	private final String name;

	/** The parent block or {@code null} for the model itself. */
	private @Nullable SimulinkBlock parent;

	/** Sub blocks by name. */
	private final Map<String, SimulinkBlock> subBlocks = new LinkedHashMap<>();

	/** In-ports by index. */
	private final Map<String, SimulinkInPort> inPorts = new LinkedHashMap<>();

	/** Out-ports by index. */
	private final Map<String, SimulinkOutPort> outPorts = new LinkedHashMap<>();

	/** The lines contained in this (sub)system. */
	private final Set<SimulinkLine> containedLines = new LinkedHashSet<>();

	/** The annotations contained in this (sub)system. */
	private final Set<SimulinkAnnotation> annotations = new LinkedHashSet<>();

	/** Parameters of the {@code System} section of a subsystem. */
	private final Map<String, String> systemSectionParameters = new LinkedHashMap<>();

	/** The block type of the resolved library block of a reference block, or {@code null}. */
	private @Nullable String resolvedLibraryType;

	/** Constructor. */
	public SimulinkBlock(String name) {
		this.name = name;
	}

	/** Adds a sub block to this block and sets this block as its parent. */
	public void addSubBlock(SimulinkBlock block) {
		block.parent = this;
		subBlocks.put(block.getName(), block);
	}

	/** Removes a sub block. */
	public void removeSubBlock(SimulinkBlock block) {
		subBlocks.remove(block.getName());
		block.parent = null;
	}

	/** Adds a port to this block (called from the port constructors). */
	void addPort(SimulinkPortBase port) {
		if (port instanceof SimulinkInPort inPort) {
			inPorts.put(port.getIndex(), inPort);
		} else {
			outPorts.put(port.getIndex(), (SimulinkOutPort) port);
		}
	}

	/** Adds a line contained in this system (called from the line constructor). */
	void addContainedLine(SimulinkLine line) {
		containedLines.add(line);
	}

	/** Removes a line contained in this system (called when a line is removed). */
	void removeContainedLine(SimulinkLine line) {
		containedLines.remove(line);
	}

	/** Adds an annotation (called from the annotation constructor). */
	void addAnnotation(SimulinkAnnotation annotation) {
		annotations.add(annotation);
	}

	/** Returns the name of the block as stored in the model (may contain newlines). */
	public String getName() {
		return name;
	}

	/** Returns the name with newlines replaced by spaces, for display in messages. */
	public String getNamePretty() {
		return replaceNewlines(name);
	}

	/**
	 * Returns the ID of the block: the names of all ancestors (starting with the model) and the block, separated by
	 * slashes. Slashes in names are escaped by doubling them.
	 */
	public String getId() {
		if (parent == null) {
			return escapeName(name);
		}
		return parent.getId() + "/" + escapeName(name);
	}

	/** Returns the ID of the block with newlines replaced, usable as qualified name in locations. */
	public String buildQualifiedName() {
		return replaceNewlines(getId());
	}

	/** Replaces newlines (as used in multi-line block names) by spaces. */
	public static String replaceNewlines(String text) {
		return text.replace("\r\n", " ").replace('\n', ' ').replace('\r', ' ');
	}

	/** Escapes slashes in a block name as done in block IDs. */
	public static String escapeName(String name) {
		return name.replace("/", "//");
	}

	/**
	 * Returns the index of the first path separator in a block path, i.e. the first slash that is not part of an
	 * escaped ("//") slash, or -1.
	 */
	public static int indexOfPathSeparator(String path) {
		for (int i = 0; i < path.length(); i++) {
			if (path.charAt(i) == '/') {
				if (i + 1 < path.length() && path.charAt(i + 1) == '/') {
					i++;
					continue;
				}
				return i;
			}
		}
		return -1;
	}

	/** Splits a block path at unescaped slashes and unescapes the parts. */
	public static List<String> splitPath(String path) {
		List<String> parts = new ArrayList<>();
		String rest = path;
		int index = indexOfPathSeparator(rest);
		while (index >= 0) {
			parts.add(rest.substring(0, index).replace("//", "/"));
			rest = rest.substring(index + 1);
			index = indexOfPathSeparator(rest);
		}
		parts.add(rest.replace("//", "/"));
		return parts;
	}

	/** Returns the parent block or {@code null} for the model. */
	public @Nullable SimulinkBlock getParent() {
		return parent;
	}

	@Override
	public SimulinkModel getModel() {
		SimulinkBlock current = this;
		while (current.parent != null) {
			current = current.parent;
		}
		return (SimulinkModel) current;
	}

	/** Returns the block type ({@code BlockType} parameter). */
	public @Nullable String getType() {
		return getDeclaredParameter(BLOCK_TYPE_PARAMETER);
	}

	/** Returns whether the block has the given block type. */
	public boolean isOfType(String type) {
		return type.equals(getType());
	}

	/** Returns the source type (mask or library block type) of the block, or {@code null}. */
	public @Nullable String getSourceType() {
		return getParameter(SOURCE_TYPE_PARAMETER);
	}

	/** Returns whether the block has the given source type. */
	public boolean isOfSourceType(String sourceType) {
		return sourceType.equals(getSourceType());
	}

	/** Returns the source block (library path) of a reference block or {@code null}. */
	public @Nullable String getSourceBlock() {
		return getDeclaredParameter(SOURCE_BLOCK_PARAMETER);
	}

	/**
	 * Returns the name of the source block, i.e. the library path of the referenced block ({@code library/block}),
	 * or {@code null} if this is no library link.
	 */
	public @Nullable String getSourceBlockName() {
		return getSourceBlock();
	}

	/** Returns information on the referenced library block or {@code null} if this block is no library link. */
	public @Nullable ReferencedBlockInfo getReferencedBlockInfo() {
		String sourceBlock = getSourceBlock();
		if (sourceBlock == null) {
			return null;
		}
		return new ReferencedBlockInfo(sourceBlock);
	}

	/** Sets the block type of the resolved library block (done by the builder when it resolves library links). */
	public void setResolvedLibraryType(@Nullable String resolvedLibraryType) {
		this.resolvedLibraryType = resolvedLibraryType;
	}

	/**
	 * Returns the type of the block, where reference blocks are resolved to the type of the library block they link to
	 * (if the library was available when the model was built).
	 */
	public @Nullable String getResolvedType() {
		if (resolvedLibraryType != null) {
			return resolvedLibraryType;
		}
		return getType();
	}

	/** Returns whether the block has the default name Simulink gives to new blocks of its type. */
	public boolean hasDefaultName() {
		String baseName = TRAILING_DIGITS.matcher(getNamePretty()).replaceFirst("").trim();
		String type = getType();
		if (type == null) {
			return false;
		}
		if (baseName.equalsIgnoreCase(type) || baseName.equalsIgnoreCase(DEFAULT_NAMES_BY_TYPE.get(type))) {
			return true;
		}
		String sourceType = getSourceType();
		if (sourceType != null && baseName.equalsIgnoreCase(sourceType)) {
			return true;
		}
		String sourceBlock = getSourceBlock();
		return sourceBlock != null && baseName.equalsIgnoreCase(replaceNewlines(splitPath(sourceBlock).getLast()));
	}

	/**
	 * Returns whether the name of the block is shown in the diagram. It is hidden if {@code ShowName} is off or if the
	 * block has a default name and automatic names are hidden ({@code HideAutomaticName}).
	 */
	public boolean hasVisibleName() {
		if ("off".equals(getParameter("ShowName"))) {
			return false;
		}
		return !("on".equals(getParameter("HideAutomaticName")) && hasDefaultName());
	}

	/** Returns whether this is the block of a Stateflow chart (not a MATLAB function or truth table block). */
	public boolean isStateflowChartBlock() {
		String sfBlockType = getParameter("SFBlockType");
		if (sfBlockType != null) {
			return "Chart".equals(sfBlockType);
		}
		return "Stateflow".equals(getParameter("MaskType"));
	}

	/** Returns the sub blocks. */
	public UnmodifiableCollection<SimulinkBlock> getSubBlocks() {
		return CollectionUtils.asUnmodifiable(subBlocks.values());
	}

	/** Returns the sub block with the given name or {@code null}. */
	public @Nullable SimulinkBlock getSubBlock(String name) {
		return subBlocks.get(name);
	}

	/** Returns whether this block has sub blocks. */
	public boolean hasSubBlocks() {
		return !subBlocks.isEmpty();
	}

	/** Returns the in-ports of the block. */
	public UnmodifiableCollection<SimulinkInPort> getInPorts() {
		return CollectionUtils.asUnmodifiable(inPorts.values());
	}

	/** Returns the in-port with the given index or {@code null}. */
	public @Nullable SimulinkInPort getInPort(String index) {
		return inPorts.get(index);
	}

	/** Returns the out-ports of the block. */
	public UnmodifiableCollection<SimulinkOutPort> getOutPorts() {
		return CollectionUtils.asUnmodifiable(outPorts.values());
	}

	/** Returns the out-port with the given index or {@code null}. */
	public @Nullable SimulinkOutPort getOutPort(String index) {
		return outPorts.get(index);
	}

	/** Returns the lines ending in an in-port of this block. */
	public List<SimulinkLine> getInLines() {
		List<SimulinkLine> lines = new ArrayList<>();
		for (SimulinkInPort port : inPorts.values()) {
			if (port.getLine() != null) {
				lines.add(port.getLine());
			}
		}
		return lines;
	}

	/** Returns the lines starting at an out-port of this block. */
	public List<SimulinkLine> getOutLines() {
		List<SimulinkLine> lines = new ArrayList<>();
		for (SimulinkOutPort port : outPorts.values()) {
			lines.addAll(port.getLines());
		}
		return lines;
	}

	/** Returns the lines drawn in this (sub)system. */
	public UnmodifiableCollection<SimulinkLine> getContainedLines() {
		return CollectionUtils.asUnmodifiable(containedLines);
	}

	/** Returns the annotations placed in this (sub)system. */
	public UnmodifiableCollection<SimulinkAnnotation> getAnnotations() {
		return CollectionUtils.asUnmodifiable(annotations);
	}

	/** Sets a parameter of the {@code System} section of this subsystem. */
	public void setSystemSectionParameter(String name, String value) {
		systemSectionParameters.put(name, value);
	}

	/**
	 * Returns a parameter of the {@code System} section of this subsystem (or the model), e.g. {@code ScreenColor},
	 * or {@code null}.
	 */
	public @Nullable String getSystemSectionParameter(String name) {
		return systemSectionParameters.get(name);
	}

	/** Returns the names of the parameters of the {@code System} section. */
	public Set<String> getSystemSectionParameterNames() {
		return Collections.unmodifiableSet(systemSectionParameters.keySet());
	}

	/** Returns the layout data (position, orientation, colors, font) of this block. */
	public BlockLayoutData obtainBlockLayoutData() {
		return ModelDataHandler.extractBlockLayoutData(this);
	}

	@Override
	protected @Nullable String getDefaultParameter(String name) {
		SimulinkModel model = getModel();
		String type = getType();
		if (type != null) {
			String value = model.getTypeBlockDefaultParameter(type, name);
			if (value != null) {
				return value;
			}
		}
		return model.getBlockDefaultParameter(name);
	}

	@Override
	protected Set<String> getDefaultParameterNames() {
		String type = getType();
		if (type == null) {
			return Collections.emptySet();
		}
		return getModel().getTypeBlockDefaultParameterNames(type);
	}

	@Override
	public String toString() {
		return getId();
	}
}
