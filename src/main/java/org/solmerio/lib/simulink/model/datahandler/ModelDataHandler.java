package org.solmerio.lib.simulink.model.datahandler;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.solmerio.lib.simulink.model.ParameterizedElement;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkPortBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowJunction;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Extracts the layout data (positions, sizes, colors, fonts, labels) of the elements of a model from their
 * parameters, as needed to display or measure them.
 */
public class ModelDataHandler {

	/** The colors Simulink knows by name. */
	private static final Map<String, Color> NAMED_COLORS = Map.ofEntries(Map.entry("black", Color.BLACK),
			Map.entry("white", Color.WHITE), Map.entry("red", Color.RED), Map.entry("green", Color.GREEN),
			Map.entry("blue", Color.BLUE), Map.entry("cyan", Color.CYAN), Map.entry("magenta", Color.MAGENTA),
			Map.entry("yellow", Color.YELLOW), Map.entry("gray", Color.GRAY),
			Map.entry("lightBlue", new Color(175, 238, 238)), Map.entry("orange", Color.ORANGE),
			Map.entry("darkGreen", new Color(0, 100, 0)));

	/** The default font name. */
	private static final String DEFAULT_FONT_NAME = "Helvetica";

	/** The default font size. */
	private static final int DEFAULT_FONT_SIZE = 10;

	/** The default font size of Stateflow labels. */
	private static final int DEFAULT_STATEFLOW_FONT_SIZE = 12;

	/** Offset of a state label from the upper left corner of the state. */
	private static final int STATE_LABEL_OFFSET = 2;

	private ModelDataHandler() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Creates the resolver for Goto and From blocks below the given block. */
	public static GotoFromResolver createGotoFromResolver(SimulinkBlock rootBlock) {
		return new GotoFromResolver(rootBlock);
	}

	/** Extracts the layout data of a block from its {@code Position}, {@code Orientation}, color and font parameters. */
	public static BlockLayoutData extractBlockLayoutData(SimulinkBlock block) {
		double[] position = SimulinkUtils.getDoubleParameterArray(block.getParameter("Position"));
		Rectangle rectangle = new Rectangle();
		if (position.length >= 4) {
			rectangle = new Rectangle((int) position[0], (int) position[1], (int) (position[2] - position[0]),
					(int) (position[3] - position[1]));
		}
		return new BlockLayoutData(rectangle, EOrientation.fromParameter(block.getParameter("Orientation")),
				parseColor(block.getParameter("ForegroundColor"), Color.BLACK),
				parseColor(block.getParameter("BackgroundColor"), Color.WHITE), extractFont(block));
	}

	/**
	 * Extracts the layout data of a port: ports are spread evenly along the side of the block they sit on (in-ports
	 * opposite the orientation, out-ports in direction of the orientation).
	 */
	public static PortLayoutData extractPortLayoutData(SimulinkPortBase port) {
		SimulinkBlock block = port.getBlock();
		BlockLayoutData blockData = extractBlockLayoutData(block);
		Rectangle rectangle = blockData.getPosition();
		boolean isInPort = port instanceof SimulinkInPort;
		List<? extends SimulinkPortBase> ports = isInPort ? List.copyOf(block.getInPorts())
				: List.copyOf(block.getOutPorts());
		int count = Math.max(1, ports.size());
		int index = Math.max(0, ports.indexOf(port));
		double fraction = (2.0 * index + 1) / (2.0 * count);
		EOrientation orientation = blockData.getOrientation();
		EOrientation direction = isInPort ? opposite(orientation) : orientation;
		Point point = switch (direction) {
			case RIGHT -> new Point((int) rectangle.getMaxX(), (int) (rectangle.getY() + fraction * rectangle.getHeight()));
			case LEFT -> new Point((int) rectangle.getX(), (int) (rectangle.getY() + fraction * rectangle.getHeight()));
			case UP -> new Point((int) (rectangle.getX() + fraction * rectangle.getWidth()), (int) rectangle.getY());
			case DOWN -> new Point((int) (rectangle.getX() + fraction * rectangle.getWidth()), (int) rectangle.getMaxY());
		};
		return new PortLayoutData(point, direction);
	}

	/** Returns the opposite orientation. */
	private static EOrientation opposite(EOrientation orientation) {
		return switch (orientation) {
			case RIGHT -> EOrientation.LEFT;
			case LEFT -> EOrientation.RIGHT;
			case UP -> EOrientation.DOWN;
			case DOWN -> EOrientation.UP;
		};
	}

	/** Extracts the font from the {@code FontName}, {@code FontSize}, {@code FontWeight}, {@code FontAngle} parameters. */
	public static FontData extractFont(ParameterizedElement element) {
		String name = element.getParameter("FontName");
		if (name == null || "auto".equals(name) || name.isEmpty()) {
			name = DEFAULT_FONT_NAME;
		}
		int size = parseFontSize(element.getParameter("FontSize"), DEFAULT_FONT_SIZE);
		return new FontData(name, size, "bold".equalsIgnoreCase(element.getParameter("FontWeight")),
				"italic".equalsIgnoreCase(element.getParameter("FontAngle")));
	}

	/** Parses a font size; -1 or unparsable values give the default. */
	private static int parseFontSize(@Nullable String value, int defaultSize) {
		if (value == null) {
			return defaultSize;
		}
		try {
			int size = (int) Double.parseDouble(value.replace("pt", "").trim());
			return size > 0 ? size : defaultSize;
		} catch (NumberFormatException e) {
			return defaultSize;
		}
	}

	/** Parses a color given by name or as {@code [r, g, b]} with components from 0 to 1. */
	public static Color parseColor(@Nullable String value, Color defaultColor) {
		if (value == null) {
			return defaultColor;
		}
		Color named = NAMED_COLORS.get(value.trim());
		if (named != null) {
			return named;
		}
		double[] components = SimulinkUtils.getDoubleParameterArray(value);
		if (components.length >= 3) {
			return new Color(clamp(components[0]), clamp(components[1]), clamp(components[2]));
		}
		return defaultColor;
	}

	/** Clamps a color component to the range from 0 to 1. */
	private static float clamp(double component) {
		return (float) Math.min(1, Math.max(0, component));
	}

	/**
	 * Extracts the bounds of a Stateflow node: states have {@code position [x y width height]}, junctions
	 * {@code position [centerX centerY radius]}.
	 */
	public static NodeLayoutData extractNodeLayoutData(StateflowNodeBase node) {
		double[] position = SimulinkUtils.getDoubleParameterArray(node.getParameter("position"));
		Rectangle rectangle = new Rectangle();
		if (node instanceof StateflowJunction && position.length >= 3) {
			rectangle = new Rectangle((int) (position[0] - position[2]), (int) (position[1] - position[2]),
					(int) (2 * position[2]), (int) (2 * position[2]));
		} else if (position.length >= 4) {
			rectangle = new Rectangle((int) position[0], (int) position[1], (int) position[2], (int) position[3]);
		}
		return new NodeLayoutData(rectangle, parseColor(node.getParameter("color"), Color.BLACK));
	}

	/** Extracts the label data of a state: its label text, placed at the upper left corner of the state. */
	public static LabelLayoutData extractStateLabelData(StateflowState state) {
		Rectangle position = extractNodeLayoutData(state).getPosition();
		Point labelPosition = new Point(position.x + STATE_LABEL_OFFSET, position.y + STATE_LABEL_OFFSET);
		String label = state.getLabel();
		return new LabelLayoutData(label == null ? "" : label, labelPosition,
				extractStateflowFont(state, state.getChart(), "stateFont"), Color.BLACK);
	}

	/**
	 * Extracts the layout data of a transition: the source and destination points are taken from the
	 * {@code src.intersection} and {@code dst.intersection} parameters (x and y are the fifth and sixth value), the
	 * midpoint from {@code midPoint}.
	 */
	public static TransitionLayoutData extractTransitionLayoutData(StateflowTransition transition) {
		Point2D source = extractIntersectionPoint(transition.getParameter("src_intersection"));
		Point2D destination = extractIntersectionPoint(transition.getParameter("dst_intersection"));
		double[] mid = SimulinkUtils.getDoubleParameterArray(transition.getParameter("midPoint"));
		Point2D midPoint;
		if (mid.length >= 2) {
			midPoint = new Point2D.Double(mid[0], mid[1]);
		} else {
			midPoint = new Point2D.Double((source.getX() + destination.getX()) / 2,
					(source.getY() + destination.getY()) / 2);
		}
		return new TransitionLayoutData(source, midPoint, destination,
				parseColor(transition.getParameter("color"), Color.BLACK));
	}

	/** Extracts the point of an intersection parameter (x and y at index 4 and 5). */
	private static Point2D extractIntersectionPoint(@Nullable String intersection) {
		double[] values = SimulinkUtils.getDoubleParameterArray(intersection);
		if (values.length >= 6) {
			return new Point2D.Double(values[4], values[5]);
		}
		return new Point2D.Double();
	}

	/** Extracts the label data of a transition: its label text at the {@code labelPosition}. */
	public static LabelLayoutData extractTransitionLabelData(StateflowTransition transition) {
		double[] position = SimulinkUtils.getDoubleParameterArray(transition.getParameter("labelPosition"));
		Point labelPosition = new Point();
		if (position.length >= 2) {
			labelPosition = new Point((int) position[0], (int) position[1]);
		}
		String label = transition.getLabel();
		return new LabelLayoutData(label == null ? "" : label, labelPosition,
				extractStateflowFont(transition, transition.accessChart(), "transitionFont"), Color.BLACK);
	}

	/**
	 * Extracts the font of a Stateflow label: the element's {@code fontSize} or the chart's font settings
	 * ({@code <fontKind>.fontName}, {@code <fontKind>.defaultSize}).
	 */
	private static FontData extractStateflowFont(ParameterizedElement element, @Nullable StateflowChart chart,
			String fontKind) {
		String name = null;
		int size = DEFAULT_STATEFLOW_FONT_SIZE;
		if (chart != null) {
			name = chart.getParameter(fontKind + ".fontName");
			size = parseFontSize(chart.getParameter(fontKind + ".defaultSize"), size);
		}
		size = parseFontSize(element.getParameter("fontSize"), size);
		if (name == null) {
			name = DEFAULT_FONT_NAME;
		}
		return new FontData(name, size, false, false);
	}
}
