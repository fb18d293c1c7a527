package eu.galriro.check.simulink.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.DoubleSummaryStatistics;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkPortBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Checks the usage of Inport and Outport blocks in Simulink models.
 */
@Check(id = "cqse.jmaab.db_0042", languages = ELanguage.SIMULINK)
public class SimulinkUsageOfInportAndOutportBlocksCheck extends CheckImplementationBase {

    /**
     * {@link CheckOption} that determines whether duplicated Inport blocks should be checked, implements sub-check
     * {@code db_0042_c}.
     */
    @CheckOption(name = "Check for duplicated inports", description = "If true, duplicated inport "
            + "blocks shall not be used, if possible. Implements sub check db_0042_c. If false, duplicated inports are allowed "
            + "without restriction.")
    private boolean checkForDuplicatedInportBlocks = true;

    /**
     * Sub-check cqse.jmaab.db_0042_a
     */
    private static final String FINDING_INPORT_POSITIONING = "Inport block is not placed on the left side of the diagram without a signal overlap";

    /** Recommended action for sub-check db_0042_a **/
    private static final FindingPropertyList RECOMMENDED_ACTION_INPORT_POSITIONING = FindingPropertyList.singleton(
            "Recommended Action", "Inport block shall be moved to the left side of the diagram without causing a signal overlap.");

    /**
     * Sub-check cqse.jmaab.db_0042_b
     */
    private static final String FINDING_OUTPORT_POSITIONING = "Outport block is not placed on the right side of the diagram without a signal overlap";

    /** Recommended action for sub-check db_0042_b **/
    private static final FindingPropertyList RECOMMENDED_ACTION_OUTPORT_POSITIONING = FindingPropertyList.singleton(
            "Recommended Action", "Outport block shall be moved to the right side of the diagram without causing a signal overlap.");

    /**
     * Sub-check cqse.jmaab.db_0042_c
     */
    private static final String FINDING_INPORT_DUPLICATE = "Inport is a duplicate of another Inport";

    /** Recommended action for sub-check db_0042_c for systems **/
    private static final FindingPropertyList RECOMMENDED_ACTION_INPORT_DUPLICATE_SYSTEM = FindingPropertyList
            .singleton("Recommended Action", "Remove this block.");

    /** Recommended action for sub-check db_0042_c for subsystems **/
    private static final FindingPropertyList RECOMMENDED_ACTION_INPORT_DUPLICATE_SUBSYSTEM = FindingPropertyList
            .singleton("Recommended Action", "Check if this block can be removed.");

    @Override
    public void execute() {
        // Without a parsed Simulink model there is nothing to check and no finding is made.
        SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
        if (model == null) {
            return;
        }

        // Every model and subsystem level is checked on its own, one diagram at a time.
        for (SimulinkBlock block : SimulinkUtils.listBlocksOfTypesDepthFirst(model, Set.of("Model", "SubSystem"),
                false, false)) {
            checkSubBlocks(block);
        }

    }

    /**
     * Checks all blocks inside a System or Subsystem, unless it is a Stateflow block.
     */
    private void checkSubBlocks(SimulinkBlock block) {
        // Stateflow blocks hold a chart rather than a signal diagram, so port layout is not
        // checked inside them.
        if (!block.hasSubBlocks() || block instanceof StateflowBlock) {
            return;
        }
        // Boundaries are computed per connected component, so ports in separate, unconnected
        // groups of one diagram are each judged only against their own group.
        List<Set<SimulinkBlock>> connectedComponents = getConnectedComponents(block);
        for (Set<SimulinkBlock> connectedComponent : connectedComponents) {
            Set<SimulinkBlock> inports = connectedComponent.stream().filter(SimulinkUtils::isInport)
                    .collect(Collectors.toSet());
            Set<SimulinkBlock> outports = connectedComponent.stream().filter(SimulinkUtils::isOutport)
                    .collect(Collectors.toSet());

            /*
             * Calculate min and max x coordinates of signal lines within a disjoint part of the model. As long as there is
             * enough space to the outer boundary of a part, inports and outports will not result in any signal overlaps.
             */
            Pair<Double, Double> minMaxLineXCoordinates = getMinAndMaxXCoordinateOfBlockLines(
                    CollectionUtils.differenceSet(connectedComponent, inports, outports));
            // Inports are left out of the block minimum so a misplaced inport cannot widen the
            // boundary it is measured against; lines leading to outports are left out of the line
            // range for the same reason on the right.
            double leftBoundary = Math.min(
                    getMinimumXCoordinateOfBlocks(CollectionUtils.differenceSet(connectedComponent, inports)),
                    minMaxLineXCoordinates.getFirst());
            // With no non-outport blocks and no counted lines this stays at negative infinity, so
            // the outport check at the end of violationInPortPosition can never report a crossing.
            double rightBoundary = Math.max(
                    getMaximumXCoordinateOfBlocks(CollectionUtils.differenceSet(connectedComponent, outports)),
                    minMaxLineXCoordinates.getSecond());

            checkInports(inports, leftBoundary);
            checkOutports(outports, rightBoundary);
        }
    }

    /**
     * Checks the positioning of each inport block, and (optional) whether it is a duplicate of another inport
     */
    private void checkInports(Set<SimulinkBlock> ports, double leftBoundary) {
        for (SimulinkBlock port : ports) {
            if (violationInPortPosition(port, leftBoundary)) {
                buildFinding(FINDING_INPORT_POSITIONING, buildLocation().forSimulinkBlock(port))
                        .addFindingProperties(RECOMMENDED_ACTION_INPORT_POSITIONING).createAndStore();
            }

            // Duplicate inports are reported in addition to any positioning finding for the same
            // block.
            if (checkForDuplicatedInportBlocks) {
                checkInportDuplicates(port);
            }
        }
    }

    /**
     * Checks the positioning of each outport block.
     */
    private void checkOutports(Set<SimulinkBlock> ports, double rightBoundary) {
        for (SimulinkBlock port : ports) {
            if (violationInPortPosition(port, rightBoundary)) {
                buildFinding(FINDING_OUTPORT_POSITIONING, buildLocation().forSimulinkBlock(port))
                        .addFindingProperties(RECOMMENDED_ACTION_OUTPORT_POSITIONING).createAndStore();
            }
        }
    }

    /**
     * Checks whether a given inport or outport is placed correctly. An inport is misplaced if it isn't the most left
     * Simulink block of the component it belongs to and doesn't overlap with a signal line when moved to the left. An
     * outport is misplaced if it isn't the most right Simulink block of the component it belongs to and doesn't overlap
     * with a signal line when moved to the right.
     * 
     * @param port
     *            an inport or outport to check
     * @param boundaryXValue
     *            x value of left/right boundary of a disjoint part of the model
     * @return true if misplaced, false otherwise
     */
    private static boolean violationInPortPosition(SimulinkBlock port, double boundaryXValue) {
        Rectangle portPosition = port.obtainBlockLayoutData().getPosition();
        boolean isInport = SimulinkUtils.isInport(port);
        double adjustedBoundaryXValue = boundaryXValue;

        // Collection of opposite lines connected to the inport or outport block
        Collection<SimulinkLine> portLines;
        if (isInport) {
            portLines = port.getOutLines();
            // Adjust x coordinate of boundary to consider inport block's dimension
            adjustedBoundaryXValue -= portPosition.getWidth();

        } else {
            portLines = port.getInLines();
            adjustedBoundaryXValue += portPosition.getWidth();

        }

        // Check if port is on the correct side of opposite connected block
        if (isOnWrongSideOfConnectedBlock(portPosition, portLines, isInport)) {
            return true;
        }

        // Check if a virtual line from boundary to center of in-/outport intersects with any block or line within the
        // same disjoint component
        Line2D boundaryLine = new Line2D.Double(new Point2D.Double(adjustedBoundaryXValue, portPosition.getCenterY()),
                new Point2D.Double(portPosition.getCenterX(), portPosition.getCenterY()));
        SimulinkBlock parent = port.getParent();
        if (!(wouldIntersectLine(portLines, boundaryLine, parent)
                || wouldIntersectBlock(port, boundaryLine, parent.getSubBlocks()))) {
            // No overlaps, check if left/right boundary has been crossed
            if (isInport) {
                // An inport counts as crossing only when its right edge lies past the component's
                // leftmost point; an inport right of that point is flagged only because nothing
                // blocks moving it left.
                return portPosition.getMaxX() > boundaryXValue;
            }

            return portPosition.getMinX() < boundaryXValue;
        }

        // If moving the port would overlap a line or block, its current place is accepted even
        // though the boundary is not reached.
        return false;
    }

    /**
     * Checks if a virtual line between port and most left/right point of a disjoint component would intersect with any
     * line contained in the same model part
     */
    private static boolean wouldIntersectLine(Collection<SimulinkLine> portLines, Line2D boundaryLine,
            SimulinkBlock parent) {
        for (SimulinkLine simulinkLine : parent.getContainedLines()) {
            // The port's own lines run from the port toward the component, so they would always
            // cross the virtual line and are skipped.
            if (portLines.contains(simulinkLine)) {
                continue;
            }

            List<Point> linePoints = simulinkLine.obtainLayoutData().getPoints();
            List<Line2D> straightLines = getStraightLines(linePoints);
            if (straightLines.stream().anyMatch(boundaryLine::intersectsLine)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks if a virtual line between port and most left/right point of a disjoint component would intersect with any
     * block contained in the same model part
     */
    private static boolean wouldIntersectBlock(SimulinkBlock port, Line2D boundaryLine, Collection<SimulinkBlock> blocks) {
        for (SimulinkBlock block : blocks) {

            // The port's own rectangle always contains the end of the virtual line at its center,
            // so it must be skipped.
            if (block.equals(port)) {
                continue;
            }

            Rectangle subBlockPosition = block.obtainBlockLayoutData().getPosition();
            if (boundaryLine.intersects(subBlockPosition)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if a port block is at the correct side of each connected line
     */
    private static boolean isOnWrongSideOfConnectedBlock(Rectangle portPosition, Collection<SimulinkLine> portLines,
            boolean isInport) {
        for (SimulinkLine portLine : portLines) {
            // Lines with an open end have no port on the far side to compare against, so they
            // cannot show a wrong side.
            if (portLine.hasUnconnectedEndpoint()) {
                continue;
            }
            Object dstPort;
            if (isInport) {
                dstPort = portLine.getDstPort();
            } else {
                dstPort = portLine.getSrcPort();
            }

            // The comparison with isInport flips its meaning: an inport whose center is right of
            // the connected port, or an outport whose center is left of it, is on the wrong side.
            if ((portPosition.getCenterX() > ((SimulinkPortBase) dstPort).obtainLayoutData().getPosition().getX())
                    == isInport) {
                return true;
            }
        }
        return false;
    }

    /**
     * Slices a list of points (representing a line) into a list of straight lines
     */
    private static List<Line2D> getStraightLines(List<Point> linePoints) {
        List<Line2D> lines = new ArrayList<>();
        // A line with fewer than two points has no segment and cannot intersect anything.
        if (linePoints.size() < 2) {
            return lines;
        }
        Point start = linePoints.get(0);
        Point end = linePoints.get(1);
        for (int i = 2; i < linePoints.size(); i++) {
            Point point = linePoints.get(i);
            // A point is kept in the same segment while it shares an x or y with the segment
            // start; otherwise the segment is closed at the previous point. E.g.
            // (0,0),(10,0),(10,5) yields (0,0)-(10,0) and (10,0)-(10,5).
            if (start.getX() != point.getX() && start.getY() != point.getY()) {
                // start, end and current point form non-straight line -> split
                lines.add(new Line2D.Double(start, end));
                start = end;
            }
            end = point;
        }

        // The last open segment is added after the loop so a two-point line still yields one
        // segment.
        lines.add(new Line2D.Double(start, end));
        return lines;
    }

    /**
     * Checks whether the given inport block is a duplicate of another Inport block
     */
    private void checkInportDuplicates(SimulinkBlock inport) {
        // Only blocks of type InportShadow count as duplicates; in a top-level model the removal
        // advice is firm, inside a subsystem it is only a suggestion.
        if (inport.isOfType("InportShadow")) {
            if (inport.getParent().isOfType("Model")) {
                buildFinding(FINDING_INPORT_DUPLICATE, buildLocation().forSimulinkBlock(inport))
                        .addFindingProperties(RECOMMENDED_ACTION_INPORT_DUPLICATE_SYSTEM).createAndStore();
            } else {
                buildFinding(FINDING_INPORT_DUPLICATE, buildLocation().forSimulinkBlock(inport))
                        .addFindingProperties(RECOMMENDED_ACTION_INPORT_DUPLICATE_SUBSYSTEM).createAndStore();
            }
        }
    }

    /**
     * Determines a list of all disjoint components of block
     */
    private static List<Set<SimulinkBlock>> getConnectedComponents(SimulinkBlock block) {
        // List of disjoint groups
        List<Set<SimulinkBlock>> connectedComponents = new ArrayList<>();

        for (SimulinkBlock subBlocks : block.getSubBlocks()) {
            // Each sub-block that is already in a found component is skipped, so every block lands
            // in exactly one component.
            if (connectedComponents.stream().anyMatch(component -> component.contains(subBlocks))) {
                continue;
            }
            connectedComponents.add(getConnectedBlocks(subBlocks, new HashSet<>()));
        }
        return connectedComponents;
    }

    /**
     * Collects all blocks that are connected to the specified block
     */
    private static Set<SimulinkBlock> getConnectedBlocks(SimulinkBlock block, Set<SimulinkBlock> connectedBlocks) {
        // The block is added before recursing so cycles in the signal graph end instead of looping
        // forever.
        connectedBlocks.add(block);

        for (SimulinkLine line : block.getOutLines()) {
            // Lines without a destination port do not join any block to the component.
            if (line.getDstPort() == null) {
                // Line does not end at destination block
                continue;
            }
            SimulinkBlock next = line.getDstPort().getBlock();
            if (!connectedBlocks.contains(next)) {
                // The same set is passed down and returned, so this addAll adds nothing new and
                // only keeps the shared set up to date.
                connectedBlocks.addAll(getConnectedBlocks(next, connectedBlocks));
            }
        }

        for (SimulinkLine line : block.getInLines()) {
            if (line.getSrcPort() == null) {
                continue;
            }
            SimulinkBlock next = line.getSrcPort().getBlock();
            if (!connectedBlocks.contains(next)) {
                connectedBlocks.addAll(getConnectedBlocks(next, connectedBlocks));
            }
        }
        return connectedBlocks;
    }

    /**
     * Determines minimum position.x of a set of blocks
     */
    private static double getMinimumXCoordinateOfBlocks(Set<SimulinkBlock> blocks) {
        // An empty set gives positive infinity, so Math.min falls back to the line minimum.
        return blocks.stream().mapToDouble(block -> block.obtainBlockLayoutData().getPosition().getMinX()).min()
                .orElse(Double.POSITIVE_INFINITY);
    }

    /**
     * Determines maximum position.x of a set of blocks
     */
    private static double getMaximumXCoordinateOfBlocks(Set<SimulinkBlock> blocks) {
        return blocks.stream().mapToDouble(block -> block.obtainBlockLayoutData().getPosition().getMaxX()).max()
                .orElse(Double.NEGATIVE_INFINITY);
    }

    /**
     * Determines minimum and maximum x coordinates of all outgoing signal lines of a set of blocks
     * 
     * @return pair of min and max values, starting with the minimum value
     */
    private static Pair<Double, Double> getMinAndMaxXCoordinateOfBlockLines(Set<SimulinkBlock> blocks) {
        // Min and max values in form of <min, max>
        Pair<Double, Double> minMaxPair = new Pair<Double, Double>(Double.POSITIVE_INFINITY,
                Double.NEGATIVE_INFINITY);

        for (SimulinkBlock block : blocks) {
            for (SimulinkLine line : block.getOutLines()) {
                /*
                 * Exclude lines leading to outport blocks, as they will be relocated in sub-check db_0042_b and therefore
                 * do not restrict other blocks to remain on the right
                 */
                if ((line.getDstPort() == null) || SimulinkUtils.isOutport(line.getDstPort().getBlock())) {
                    continue;
                }

                DoubleStream valueStream = line.obtainLayoutData().getPoints().stream().mapToDouble(Point::getX);
                DoubleSummaryStatistics statistics = valueStream.summaryStatistics();
                // A line with no points yields infinity and negative infinity here, which leaves
                // the pair unchanged.
                double lineMinX = statistics.getMin();
                if (minMaxPair.getFirst() > lineMinX) {
                    minMaxPair.setFirst(lineMinX);
                }
                double lineMaxX = statistics.getMax();
                if (minMaxPair.getSecond() < lineMaxX) {
                    minMaxPair.setSecond(lineMaxX);
                }
            }
        }
        return minMaxPair;
    }
}
