package org.solmerio.lib.simulink.ui;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.model.SimulinkPortBase;
import org.solmerio.lib.simulink.model.SimulinkPropagatedSignalLabels;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.model.datahandler.BlockLayoutData;
import org.solmerio.lib.simulink.model.datahandler.LineLayoutData;
import org.solmerio.lib.simulink.model.datahandler.PortLayoutData;

/**
 * The UI data of a Simulink block (the model or a subsystem): its layout and, for the shown block, the sub blocks
 * with their ports and the lines between them. Model reference blocks show the content of the referenced model;
 * blocks from opaque libraries are shown but cannot be opened.
 */
public class SimulinkBlockUIData extends SimulinkUiDataBase {

	/** The block type of model references. */
	private static final String MODEL_REFERENCE_TYPE = "ModelReference";

	/** The type of the block, or {@code null}. */
	private final @Nullable String type;

	/** The bounds as {@code [x, y, width, height]}. */
	private final int[] bounds;

	/** The orientation. */
	private final String orientation;

	/** The foreground color as {@code #rrggbb}. */
	private final String foregroundColor;

	/** The background color as {@code #rrggbb}. */
	private final String backgroundColor;

	/** Whether the name is shown. */
	private final boolean nameVisible;

	/** Whether the block has content the UI can open. */
	private final boolean openable;

	/** The ports of the block. */
	private final List<PortUiData> ports;

	/** The sub blocks of the shown block (empty for the sub blocks themselves). */
	private final List<SimulinkBlockUIData> subBlocks = new ArrayList<>();

	/** The lines of the shown block (empty for the sub blocks themselves). */
	private final List<LineUiData> lines = new ArrayList<>();

	/**
	 * Constructor for the shown block.
	 *
	 * @param modelResolver
	 *            resolves the model referenced by a model reference block by name (or returns {@code null}).
	 * @param isOpaqueLibrary
	 *            tells for a library name whether its blocks are opaque, i.e. their content is not shown.
	 */
	public SimulinkBlockUIData(SimulinkBlock block, Function<String, @Nullable SimulinkModel> modelResolver,
			Predicate<String> isOpaqueLibrary, @Nullable SimulinkPropagatedSignalLabels signalLabels,
			@Nullable SimulinkResolvedDataTypes dataTypes) {
		this(block, modelResolver, isOpaqueLibrary, signalLabels, dataTypes, true);
	}

	/** Constructor creating the data of the block, and of its content if requested. */
	private SimulinkBlockUIData(SimulinkBlock block, Function<String, @Nullable SimulinkModel> modelResolver,
			Predicate<String> isOpaqueLibrary, @Nullable SimulinkPropagatedSignalLabels signalLabels,
			@Nullable SimulinkResolvedDataTypes dataTypes, boolean withContent) {
		super(block.getName(), block.buildQualifiedName());
		type = block.getType();
		BlockLayoutData layout = block.obtainBlockLayoutData();
		bounds = toBounds(layout.getPosition());
		orientation = layout.getOrientation().name();
		foregroundColor = toHex(layout.getForegroundColor());
		backgroundColor = toHex(layout.getBackgroundColor());
		nameVisible = block.hasVisibleName();
		boolean opaque = isFromOpaqueLibrary(block, isOpaqueLibrary);
		openable = !opaque && (block.hasSubBlocks() || block.isOfType(MODEL_REFERENCE_TYPE));
		ports = new ArrayList<>();
		for (SimulinkInPort port : block.getInPorts()) {
			String dataType = null;
			if (dataTypes != null) {
				dataType = dataTypes.getInputDataType(block, port.getIndex());
			}
			ports.add(new PortUiData(port, dataType));
		}
		for (SimulinkOutPort port : block.getOutPorts()) {
			String dataType = null;
			if (dataTypes != null) {
				dataType = dataTypes.getResolvedOutputDataTypesForBlock(block, port.getIndex());
			}
			ports.add(new PortUiData(port, dataType));
		}
		if (!withContent || opaque) {
			return;
		}
		SimulinkBlock content = block;
		String referencedModel = block.getParameter("ModelName");
		if (block.isOfType(MODEL_REFERENCE_TYPE) && referencedModel != null) {
			SimulinkModel model = modelResolver.apply(referencedModel);
			if (model != null) {
				content = model;
			}
		}
		for (SimulinkBlock subBlock : content.getSubBlocks()) {
			subBlocks.add(new SimulinkBlockUIData(subBlock, modelResolver, isOpaqueLibrary, signalLabels, dataTypes,
					false));
		}
		for (SimulinkLine line : content.getContainedLines()) {
			lines.add(new LineUiData(line, signalLabels));
		}
	}

	/** Returns whether the block is a reference to a block of an opaque library (the first part of its source). */
	private static boolean isFromOpaqueLibrary(SimulinkBlock block, Predicate<String> isOpaqueLibrary) {
		String sourceBlock = block.getSourceBlock();
		return sourceBlock != null && isOpaqueLibrary.test(SimulinkBlock.splitPath(sourceBlock).getFirst());
	}

	/** Returns the type of the block, or {@code null}. */
	public @Nullable String getType() {
		return type;
	}

	/** Returns the bounds as {@code [x, y, width, height]}. */
	public int[] getBounds() {
		return bounds;
	}

	/** Returns the orientation. */
	public String getOrientation() {
		return orientation;
	}

	/** Returns the foreground color as {@code #rrggbb}. */
	public String getForegroundColor() {
		return foregroundColor;
	}

	/** Returns the background color as {@code #rrggbb}. */
	public String getBackgroundColor() {
		return backgroundColor;
	}

	/** Returns whether the name is shown. */
	public boolean isNameVisible() {
		return nameVisible;
	}

	/** Returns whether the block has content the UI can open. */
	public boolean isOpenable() {
		return openable;
	}

	/** Returns the ports of the block. */
	public List<PortUiData> getPorts() {
		return ports;
	}

	/** Returns the sub blocks of the shown block. */
	public List<SimulinkBlockUIData> getSubBlocks() {
		return subBlocks;
	}

	/** Returns the lines of the shown block. */
	public List<LineUiData> getLines() {
		return lines;
	}

	/** The UI data of a port: index, kind, attachment point, direction and data type. */
	public static class PortUiData {

		/** The index of the port. */
		private final String index;

		/** The kind of port. */
		private final String portType;

		/** The attachment point as {@code [x, y]}. */
		private final int[] position;

		/** The direction the port points to. */
		private final String direction;

		/** The (resolved) data type, or {@code null}. */
		private final @Nullable String dataType;

		/** Constructor. */
		public PortUiData(SimulinkPortBase port, @Nullable String dataType) {
			index = port.getIndex();
			portType = String.valueOf(port.getPortType());
			PortLayoutData layout = port.obtainLayoutData();
			position = new int[] { layout.getPosition().x, layout.getPosition().y };
			direction = layout.getDirection().name();
			this.dataType = dataType;
		}

		/** Returns the index of the port. */
		public String getIndex() {
			return index;
		}

		/** Returns the kind of port. */
		public String getPortType() {
			return portType;
		}

		/** Returns the attachment point as {@code [x, y]}. */
		public int[] getPosition() {
			return position;
		}

		/** Returns the direction the port points to. */
		public String getDirection() {
			return direction;
		}

		/** Returns the (resolved) data type, or {@code null}. */
		public @Nullable String getDataType() {
			return dataType;
		}
	}

	/** The UI data of a line: its points, color and label (its name or the propagated signal label). */
	public static class LineUiData {

		/** The points as {@code [x, y]} pairs, from source to destination. */
		private final List<int[]> points = new ArrayList<>();

		/** The color as {@code #rrggbb}. */
		private final String color;

		/** The label, or {@code null}. */
		private final @Nullable String label;

		/** Constructor. */
		public LineUiData(SimulinkLine line, @Nullable SimulinkPropagatedSignalLabels signalLabels) {
			LineLayoutData layout = line.obtainLayoutData();
			for (Point point : layout.getPoints()) {
				points.add(new int[] { point.x, point.y });
			}
			color = toHex(layout.getColor());
			SimulinkOutPort source = line.getSrcPort();
			String propagatedLabel = null;
			if (signalLabels != null && source != null) {
				propagatedLabel = signalLabels.getPropagatedOutputSignalLabelsForBlock(source.getBlock(),
						source.getIndex());
			}
			label = line.getName().orElse(propagatedLabel);
		}

		/** Returns the points as {@code [x, y]} pairs, from source to destination. */
		public List<int[]> getPoints() {
			return points;
		}

		/** Returns the color as {@code #rrggbb}. */
		public String getColor() {
			return color;
		}

		/** Returns the label, or {@code null}. */
		public @Nullable String getLabel() {
			return label;
		}
	}
}
