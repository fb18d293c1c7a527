package eu.galriro.check.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableCollection;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.model.datahandler.simulink.SimulinkLineLayoutUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;
import org.solmerio.lib.simulink.util.StateflowUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * This check can report different findings regarding signals lines:
 * <ul>
 * <li><b>[db_0032_a]</b> Report a finding if two horizontal or vertical signals cross. Slanted signal lines are ignored
 * here.</li>
 * <li><b>[db_0032_b]</b> Report a finding if a signals line is positioned over another signal line.</li>
 * <li><b>[db_0032_c]</b> Report a finding if a signals line is intersecting with a block symbol.</li>
 * <li><b>[db_0032_d]</b> Report a finding if one intersection in a line splits into more than two sub lines.</li>
 * <li><b>[db_0032_e]</b> Report a finding upon slanted signal lines (otherwise known as diagonal lines or angled
 * lines).</li>
 * </ul>
 */
@Check(id = "cqse.jmaab.db_0032", languages = {
		ELanguage.SIMULINK })
public class SimulinkSignalAppearanceCheck extends CheckImplementationBase {

	/**
	 * A signal line can split into exactly two sub lines at a certain point.
	 */
	private static final int MAX_VALID_SUB_LINES_AT_INTERSECTION = 2;

	/** Maximum distance to see two double values as same */
	private static final double DOUBLE_COMPARISON_THRESHOLD = 0.1d;

	/**
	 * Check if horizontal or vertical signals cross (db_0032_a).
	 */
	@CheckOption(name = "Check if horizontal or vertical signals cross", description = "Report a finding if "
			+ "two horizontal or vertical signals cross (db_0032_a). Slanted signal lines are ignored here.")
	private boolean checkForSignalLineCrossing = true;

	/**
	 * Check signals overlap with other signals (db_0032_b).
	 */
	@CheckOption(name = "Check if signals overlap with other signals", description = "Report a finding if a signals"
			+ " line is positioned over another signal line (db_0032_b).")
	private boolean checkForSignalLineOverlap = true;

	/**
	 * Checks signals intersect with blocks. (db_0032_c)
	 */
	@CheckOption(name = "Check if signals intersect with blocks", description = "Indicates whether or not signal"
			+ " lines intersect with blocks (db_0032_c).")
	private boolean checkForSignalAndBlockIntersection = true;

	/**
	 * Check whether signals split into more than two sub lines at an intersection (db_0032_d).
	 */
	@CheckOption(name = "Check whether signals split into more than two sub lines at an intersection", description = "Report a finding"
			+ " if one intersection in a line splits into more than two sub lines (db_0032_d).")
	private boolean checkForSplitOfSignalLines = true;

	/**
	 * Check if signals are drawn as slanting lines. (db_0032_e)
	 */
	@CheckOption(name = "Check if signals are drawn as slanting lines", description = "Indicates whether "
			+ "or not to check for slanting signal lines (db_0032_e).")
	private boolean checkForSlantLines = true;

	/** */
	private static final FindingPropertyList RECOMMENDED_ACTION_SIGNAL_CROSSING = FindingPropertyList
			.singleton("Recommended Action", "If possible, reposition the signal lines to avoid the crossing.");

	/** */
	private static final FindingPropertyList RECOMMENDED_ACTION_SIGNAL_CROSSES_BLOCK = FindingPropertyList.singleton(
			"Recommended Action", "Reposition the signal line or block to avoid the intersection.");

	/** */
	private static final FindingPropertyList RECOMMENDED_ACTION_SIGNAL_SPLIT_TO_SUBLINES = FindingPropertyList
			.singleton("Recommended Action", "Connect to a new branching point on one of the sub lines.");

	/** */
	private static final FindingPropertyList RECOMMENDED_ACTION_SLANT_LINE = FindingPropertyList.singleton(
			"Recommended Action", "Resize line to be vertical and/or horizontal.");

	/** */
	private static final String SIGNAL_CROSS_BLOCK_FINDING_MESSAGE_FORMAT = "Line intersects with block: {0}";

	/** {@inheritDoc} */
	@Override
	public void execute() {

		SimulinkModel simulinkModel = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		if (simulinkModel == null) {
			return;
		}

		// Here the checks are performed on every subsystem at all levels
		// including the root model subsystem.
		checkSignalLinesInSubsystem(simulinkModel);
		// The root model is checked first, and then every nested SubSystem block in depth-first
		// order.
		for (SimulinkBlock subsystem : SimulinkUtils.listBlocksOfTypesDepthFirst(simulinkModel,
				Set.of("SubSystem"), false, false)) {
			checkSignalLinesInSubsystem(subsystem);
		}
	}

	/**
	 * Checks for all kinds of signal line appearance related issues.
	 * 
	 * @param subsystem
	 *            the Simulink subsystem
	 */
	private void checkSignalLinesInSubsystem(SimulinkBlock subsystem) {
		// Charts, MATLAB function blocks and masked subsystems are skipped entirely, and none of
		// the five checks run for them.
		if (subsystem.isStateflowChartBlock() || StateflowUtils.isMatlabFunctionBlock(subsystem)
				|| SimulinkUtils.isMaskedSubsystem(subsystem)) {
			// we do not analyze layout in Stateflow charts (no layout),
			// Matlab function blocks (no sensible layout) or masked subsystems
			return;
		}
		UnmodifiableCollection<SimulinkLine> lines = subsystem.getContainedLines();
		// Segments are computed once per subsystem and shared by all enabled checks.
		Map<SimulinkLine, List<Segment>> lineSegmentsMap = mapToSegments(lines);

		if (checkForSignalLineCrossing) {
			checkForSignalLineCrossingInSubsystem(lineSegmentsMap);
		}

		if (checkForSignalLineOverlap) {
			checkForSignalLineOverlapInSubsystem(lineSegmentsMap);
		}

		if (checkForSignalAndBlockIntersection) {
			checkSubsystemForSignalAndBlockIntersection(subsystem, lineSegmentsMap);
		}

		if (checkForSplitOfSignalLines) {
			checkSubsystemForSplitOfSignalLines(subsystem, lineSegmentsMap);
		}

		if (checkForSlantLines) {
			checkForSlantLinesInBlock(subsystem, lineSegmentsMap);
		}
	}

	/**
	 * Check whether horizontal or vertical signal lines cross other signal lines.
	 */
	private void checkForSignalLineCrossingInSubsystem(Map<SimulinkLine, List<Segment>> lineSegmentsMap) {
		// Build the map with segments as keys and the lines for them
		SetMap<Segment, SimulinkLine> segmentsToLineMap = buildLinesPerSegmentMap(lineSegmentsMap);

		// Segments shared by several lines, such as the common trunk of branches from one port,
		// appear once here because they are the keys of the map.
		List<Segment> segments = new ArrayList<>(segmentsToLineMap.getKeys());

		// Sort segments by their coordinates
		Collections.sort(segments);

		Set<SimulinkLine> linesToReport = new HashSet<>();

		// Check each segment against every other segment
		for (int i = 0; i < segments.size(); i++) {
			for (int j = i + 1; j < segments.size(); j++) {

				Segment s1 = segments.get(i);
				Segment s2 = segments.get(j);

				// not a crossing if segments share an end point
				if (segmentsShareEndPoint(s1, s2)) {
					continue;
				}

				// not a crossing if same slope or not even intersecting
				if (!haveSameSlope(s1, s2)
						&& segments.get(i).asDoubleLine2D().intersectsLine(segments.get(j).asDoubleLine2D())) {
					updateLinesToReportFindings(s1, s2, linesToReport, segmentsToLineMap, lineSegmentsMap);
				}

			}
		}

		for (SimulinkLine line : linesToReport) {
			String message = buildFindingMessage(line, "is horizontal or vertical and crosses another line");
			buildFinding(message, buildLocation().forSimulinkLine(line))
					.addFindingProperties(RECOMMENDED_ACTION_SIGNAL_CROSSING).createAndStore();
		}
	}

	/**
	 * Updates the internal data structure linesToReport with the two segments considering to track the specific lines.
	 * Some segments are part of multiple lines. We track the whole line and hence only the whole signal line should be
	 * reported.
	 */
	private static void updateLinesToReportFindings(Segment firstSegment, Segment secondSegment,
			Set<SimulinkLine> linesToReport, SetMap<Segment, SimulinkLine> segmentsToLineMap,
			Map<SimulinkLine, List<Segment>> lineSegmentsMap) {

		// Only a horizontal or vertical segment causes its own line to be reported. A slanted
		// partner segment is not reported by this check.
		if (firstSegment.isHorizontalOrVertical()) {
			Set<SimulinkLine> linesWithSegment1 = segmentsToLineMap.getCollection(firstSegment);
			// Branches of one signal share their leading segments, so only one representative line
			// is reported for them, which avoids duplicate findings.
			linesToReport.add(selectOneFromLinesWithSameStart(linesWithSegment1, lineSegmentsMap));
		}
		if (secondSegment.isHorizontalOrVertical()) {
			Set<SimulinkLine> linesWithSegment2 = segmentsToLineMap.getCollection(secondSegment);
			linesToReport.add(selectOneFromLinesWithSameStart(linesWithSegment2, lineSegmentsMap));
		}
	}

	/**
	 * Checks if two segments share (at least) one end point.
	 */
	private static boolean segmentsShareEndPoint(Segment s1, Segment s2) {
		// Identical end points collapse in the set, so fewer than four distinct points means the
		// segments share at least one end point.
		Set<Point> points = new HashSet<>();
		points.add(s1.p1);
		points.add(s1.p2);
		points.add(s2.p1);
		points.add(s2.p2);
		if (points.size() < 4) {
			return true;
		}
		Line2D s1Line = s1.asDoubleLine2D();
		// An end point lying on the other segment, such as at a T-junction of a branched line, is
		// treated as shared and not as a crossing.
		if (s1Line.ptSegDist(s2.p1) < DOUBLE_COMPARISON_THRESHOLD
				|| s1Line.ptSegDist(s2.p2) < DOUBLE_COMPARISON_THRESHOLD) {
			return true;
		}
		Line2D s2Line = s2.asDoubleLine2D();
		if (s2Line.ptSegDist(s1.p1) < DOUBLE_COMPARISON_THRESHOLD
				|| s2Line.ptSegDist(s1.p2) < DOUBLE_COMPARISON_THRESHOLD) {
			return true;
		}
		return false;
	}

	/**
	 * Check whether two signal lines are overlapping.
	 */
	private void checkForSignalLineOverlapInSubsystem(Map<SimulinkLine, List<Segment>> lineSegmentsMap) {

		// Build the map with segments as keys and the lines for them
		SetMap<Segment, SimulinkLine> segmentsToLineMap = buildLinesPerSegmentMap(lineSegmentsMap);

		List<Segment> segments = new ArrayList<>(segmentsToLineMap.getKeys());

		// Sort segments by their coordinates
		Collections.sort(segments);

		Set<SimulinkLine> linesToReport = new HashSet<>();

		// Check each segment against every other segment
		for (int i = 0; i < segments.size(); i++) {
			for (int j = i + 1; j < segments.size(); j++) {
				Segment s1 = segments.get(i);
				Segment s2 = segments.get(j);
				if (segmentsOverlap(s1, s2)) {
					Set<SimulinkLine> linesWithSegment1 = segmentsToLineMap.getCollection(s1);
					linesToReport.add(selectOneFromLinesWithSameStart(linesWithSegment1, lineSegmentsMap));

					Set<SimulinkLine> linesWithSegment2 = segmentsToLineMap.getCollection(s2);
					linesToReport.add(selectOneFromLinesWithSameStart(linesWithSegment2, lineSegmentsMap));
				}
			}
		}

		for (SimulinkLine line : linesToReport) {
			String message = buildFindingMessage(line, "overlaps another line");
			buildFinding(message, buildLocation().forSimulinkLine(line))
					.addFindingProperties(RECOMMENDED_ACTION_SIGNAL_CROSSING).createAndStore();
		}
	}

	private static boolean segmentsOverlap(Segment s1, Segment s2) {
		// segments of zero length never overlap
		if (s1.p1.equals(s1.p2) || s2.p1.equals(s2.p2)) {
			return false;
		}

		// Counts how many of the four end points lie on the other segment, within the comparison
		// threshold. Two collinear segments that overlap give at least two hits.
		int hits = 0;
		Line2D s1Line = s1.asDoubleLine2D();
		Line2D s2Line = s2.asDoubleLine2D();
		// Each other point is on one line
		if (s1Line.ptSegDist(s2.p1) < DOUBLE_COMPARISON_THRESHOLD) {
			hits++;
		}
		if (s1Line.ptSegDist(s2.p2) < DOUBLE_COMPARISON_THRESHOLD) {
			hits++;
		}
		if (s2Line.ptSegDist(s1.p1) < DOUBLE_COMPARISON_THRESHOLD) {
			hits++;
		}
		if (s2Line.ptSegDist(s1.p2) < DOUBLE_COMPARISON_THRESHOLD) {
			hits++;
		}

		// but if that point is a shared end point, then this is not an overlap
		if (s1.p1.equals(s2.p1) || s1.p1.equals(s2.p2)) {
			hits--;
		}
		if (s1.p2.equals(s2.p1) || s1.p2.equals(s2.p2)) {
			hits--;
		}

		// At least two hits that are not shared end points means the segments share a stretch,
		// including the case where one segment lies inside the other.
		return hits >= 2;
	}

	/**
	 * Check if the two given segments have the same slope. The two lines can have the same slope before they e.g.
	 * intersect otherwise their slope would change at a certain intersection point! For lines with the same slope we do
	 * not report an invalid crossing or intersection
	 */
	private static boolean haveSameSlope(Segment s1, Segment s2) {
		if (s1.isHorizontalSegment() && s2.isHorizontalSegment()) {
			// Both horizontal
			return true;
		}

		if (s1.isVerticalSegment() && s2.isVerticalSegment()) {
			// Both vertical
			return true;
		}

		// A nearly horizontal or vertical segment paired with a diagonal one counts as a different
		// slope. Because of this, computeSlope is only reached when both segments are diagonal, so
		// neither has p1.x equal to p2.x.
		if (s1.isVerticalSegment() || s2.isVerticalSegment() || s1.isHorizontalSegment() || s2.isHorizontalSegment()) {
			// One vertical or horizontal and the other diagonal
			return false;
		}

		// Both are diagonal
		double slope1 = computeSlope(s1);
		double slope2 = computeSlope(s2);

		return Math.abs(slope1 - slope2) < DOUBLE_COMPARISON_THRESHOLD;
	}

	/**
	 * Compute the slope of the given segment. Returns a positive slope if a line is ascending and a negative slope if a
	 * line is descending.
	 */
	private static double computeSlope(Segment segment) {
		// The assertion guards against division by zero. A segment with equal x coordinates is
		// vertical, so the message calls it horizontal by its own wording.
		CCSMAssert.isTrue(segment.p1.x != segment.p2.x, "Can't compute slope of horizontal lines");
		return ((double) (segment.p1.y - segment.p2.y)) / ((segment.p1.x - segment.p2.x));
	}

	/**
	 * Checks for intersections of lines with other blocks.
	 */
	private void checkSubsystemForSignalAndBlockIntersection(SimulinkBlock subsystem,
			Map<SimulinkLine, List<Segment>> lineSegmentsMap) {
		Collection<SimulinkLine> linesInSubsystem = subsystem.getContainedLines();

		for (SimulinkBlock block : subsystem.getSubBlocks()) {
			// The following check for intersections between blocks and lines
			// only works if the line and the block is on the same subsystem hierarchy level
			Collection<SimulinkLine> linesNotConnectedToBlock = CollectionUtils.subtract(linesInSubsystem,
					block.getOutLines());
			linesNotConnectedToBlock = CollectionUtils.subtract(linesNotConnectedToBlock, block.getInLines());

			checkIfBlockAndLinesIntersect(block, linesNotConnectedToBlock, lineSegmentsMap);
		}
	}

	/**
	 * Check whether a block and a line intersect each other.
	 */
	private void checkIfBlockAndLinesIntersect(SimulinkBlock block, Collection<SimulinkLine> lines,
			Map<SimulinkLine, List<Segment>> lineSegmentsMap) {

		Rectangle rectangle = block.obtainBlockLayoutData().getPosition();
		for (SimulinkLine line : lines) {
			// Every contained line was mapped in mapToSegments, so this lookup does not return
			// null.
			List<Segment> segments = lineSegmentsMap.get(line);
			boolean intersection = false;

			for (Segment segment : segments) {
				// Uses the block's layout rectangle. Any segment touching or passing through it is
				// enough, and the line is reported once per block.
				if (rectangle.intersectsLine(new Line2D.Double(segment.p1, segment.p2))) {
					intersection = true;
					break;
				}
			}
			if (intersection) {
				String message = MessageFormat.format(SIGNAL_CROSS_BLOCK_FINDING_MESSAGE_FORMAT,
						MarkupUtils.formatAsSourceCode(block.getNamePretty()));
				buildFinding(message, buildLocation().forSimulinkLine(line))
						.addFindingProperties(RECOMMENDED_ACTION_SIGNAL_CROSSES_BLOCK).createAndStore();

			}
		}
	}

	/**
	 * Check whether lines of the subsystem split into too many sub lines at a certain intersection.
	 */
	private void checkSubsystemForSplitOfSignalLines(SimulinkBlock subsystem,
			Map<SimulinkLine, List<Segment>> lineSegmentsMap) {

		for (SimulinkBlock block : subsystem.getSubBlocks()) {
			// only check the out ports as we check for split of signal lines
			for (SimulinkOutPort outport : block.getOutPorts()) {
				// ignore lines without a destination port
				Set<SimulinkLine> outLines = CollectionUtils.filterToSet(outport.getLines(),
						line -> line.getDstPort() != null);
				// Get the set of the lines related to specific outport
				Set<SimulinkLine> linesToReport = determineSimulinkLinesWithInvalidIntersections(lineSegmentsMap
						.entrySet().stream().filter(entry -> outLines.contains(entry.getKey()))
						.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));

				for (SimulinkLine lineToReport : linesToReport) {
					String message = buildFindingMessage(lineToReport,
							"splits into more than two sub lines at an intersection");
					buildFinding(message, buildLocation().forSimulinkLine(lineToReport))
							.addFindingProperties(RECOMMENDED_ACTION_SIGNAL_SPLIT_TO_SUBLINES).createAndStore();
				}
			}
		}
	}

	/**
	 * Determine Simulink lines which have invalid segment intersections. I.e. those which are intersected at more than
	 * two sub lines. Only one line per set of segments is reported
	 *
	 * @return The set of {@link SimulinkLine}s to be reported.
	 */
	@VisibleForTesting
	public static Set<SimulinkLine> determineSimulinkLinesWithInvalidIntersections(
			Map<SimulinkLine, List<Segment>> lines) {

		// With two or fewer lines, no start point can have more than two segments from distinct
		// branches, so nothing is reported.
		if (lines.size() <= 2) {
			return Collections.emptySet();
		}

		SetMap<Segment, SimulinkLine> segmentsToLine = buildLinesPerSegmentMap(lines);

		// Segments are grouped by their start point. More than two segments leaving the same point
		// means the signal splits into too many sub lines there.
		SetMap<Point, Segment> segmentsByStartPoint = new SetMap<>();
		for (Segment segment : segmentsToLine.getKeys()) {
			segmentsByStartPoint.add(segment.p1, segment);
		}

		Set<Segment> segmentsToReport = new HashSet<>();
		for (Map.Entry<Point, Set<Segment>> startPoint : segmentsByStartPoint.entrySet()) {
			if (startPoint.getValue().size() > MAX_VALID_SUB_LINES_AT_INTERSECTION) {
				// Get only one segment from segments which have the same start
				segmentsToReport.add(selectOneFromSegmentsWithSameStart(startPoint.getValue()));
			}
		}

		// By risk of generating duplicate findings, store lines and not segments
		Set<SimulinkLine> linesToReport = new HashSet<>();
		// Get the lines from report segments and make sure we report only one
		// from the lines that have the same line sub segments
		for (Segment segmentToReport : segmentsToReport) {
			linesToReport.add(
					selectOneFromLinesWithSameStart(segmentsToLine.getCollection(segmentToReport), lines));
		}

		return linesToReport;
	}

	/**
	 * Build the {@link SetMap} associating to each segment the set of lines containing it.
	 */
	private static SetMap<Segment, SimulinkLine> buildLinesPerSegmentMap(Map<SimulinkLine, List<Segment>> lines) {
		SetMap<Segment, SimulinkLine> segmentsPerLine = new SetMap<>();

		for (SimulinkLine line : lines.keySet()) {
			for (Segment segment : lines.get(line)) {
				segmentsPerLine.add(segment, line);
			}

		}
		return segmentsPerLine;
	}

	/**
	 * Check whether here are some slanting lines in the subsystem.
	 */
	private void checkForSlantLinesInBlock(SimulinkBlock block, Map<SimulinkLine, List<Segment>> lineSegmentsMap) {
		for (SimulinkLine line : block.getContainedLines()) {
			for (Segment lineSegment : lineSegmentsMap.get(line)) {
				if (!lineSegment.isHorizontalOrVertical()) {
					// Slant line segment has been found for current line
					String message = buildFindingMessage(line, "is drawn as a slanting line");
					buildFinding(message, buildLocation().forSimulinkLine(line))
							.addFindingProperties(RECOMMENDED_ACTION_SLANT_LINE).createAndStore();

					// One segment counts to report the whole line
					break;
				}
			}
		}
	}

	/**
	 * Among the input segments, re-turn the one with the greatest euclidean size.
	 */
	private static Segment selectOneFromSegmentsWithSameStart(Set<Segment> segments) {
		// Double.MIN_VALUE is the smallest positive double, not a negative value. A set made only
		// of zero-length segments therefore leaves selected as null.
		double maxLength = Double.MIN_VALUE;
		Segment selected = null;
		for (Segment segment : segments) {
			double length = segment.p1.distance(segment.p2);
			if (length > maxLength) {
				selected = segment;
				maxLength = length;
			}
		}
		return selected;
	}

	/**
	 * Given a set of lines with the same start, provide back the line with the greatest last segment.
	 */
	private static SimulinkLine selectOneFromLinesWithSameStart(Set<SimulinkLine> lines,
			Map<SimulinkLine, List<Segment>> allLines) {
		Segment maxLastSegment = null;
		SimulinkLine selected = null;
		for (SimulinkLine line : lines) {
			List<Segment> segmentsOnLine = allLines.get(line);
			// The last segment on the line corresponds to the one with the last
			// (higher) x-coordinate and y-coordinate in this order. Hence use
			// the same compareTo() method we use in other locations
			Segment lastSegment = segmentsOnLine.get(segmentsOnLine.size() - 1);
			// Ties and smaller last segments are skipped, so the first line with the greatest last
			// segment wins. Line order comes from iterating a set, so it is not fixed.
			if (maxLastSegment != null && lastSegment.compareTo(maxLastSegment) <= 0) {
				continue;
			}
			// the greatest last segment so far
			maxLastSegment = lastSegment;
			selected = line;

		}
		return selected;
	}

	/**
	 * Create message for findings linked to a signal line.
	 */
	private static String buildFindingMessage(SimulinkLine line, String findingMessageBody) {
		String lineDescription = "Line ";
		if (line.getSrcPort() != null) {
			String sourceBlockName = line.getSrcPort().getBlock().getNamePretty();
			if (sourceBlockName != null && !sourceBlockName.isEmpty()) {
				lineDescription += "from " + MarkupUtils.formatAsSourceCode(sourceBlockName) + " ";
			}
		}
		return lineDescription + findingMessageBody;
	}

	/**
	 * decompose signal lines into segments
	 *
	 * @param lines
	 *            set of signal lines to decompose
	 * @return a map associating to each line the list of its segments
	 */
	private static Map<SimulinkLine, List<Segment>> mapToSegments(Collection<SimulinkLine> lines) {
		Map<SimulinkLine, List<Segment>> segmentsPerLine = new HashMap<>();
		for (SimulinkLine line : lines) {
			List<Point> points = SimulinkLineLayoutUtils.extractLineLayoutData(line).getPoints();
			List<Segment> segments = getSegmentsFromPoints(points);
			segmentsPerLine.put(line, segments);
		}
		return segmentsPerLine;
	}

	/**
	 * decompose a signal line into segments
	 *
	 * @param points
	 *            list of the vertices of the line
	 * @return list of the segments of this line
	 */
	@VisibleForTesting
	public static List<Segment> getSegmentsFromPoints(List<Point> points) {

		// An empty point list yields no segments. A single point also yields no segments, since
		// the sublist after it is empty.
		if (points.isEmpty()) {
			return CollectionUtils.emptyList();
		}
		List<Segment> segments = new ArrayList<>();
		Point previousPoint = points.get(0);
		for (Point point : points.subList(1, points.size())) {
			segments.add(new Segment(previousPoint, point));
			previousPoint = point;
		}
		return segments;
	}

	/** A signal line is represented as a list of segments */
	@VisibleForTesting
	public static class Segment implements Comparable<Segment> {

		/** first point of the segment */
		private final Point p1;

		/** second point of the segment */
		private final Point p2;

		/** Constructor */
		private Segment(Point p1, Point p2) {
			this.p1 = p1;
			this.p2 = p2;
		}

		/** {@inheritDoc} */
		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if ((o == null) || (getClass() != o.getClass())) {
				return false;
			}
			Segment segment = (Segment) o;
			// Direction matters: a segment from A to B differs from one from B to A, so reversed
			// shared segments are not merged.
			return p1.equals(segment.p1) && p2.equals(segment.p2);
		}

		/** {@inheritDoc} */
		@Override
		public int hashCode() {
			return Objects.hash(p1, p2);
		}

		private boolean isHorizontalOrVertical() {
			return isHorizontalSegment() || isVerticalSegment();
		}

		private boolean isVerticalSegment() {
			// Differences below 5 units still count as vertical. A segment from (100,0) to
			// (104,50) is treated as vertical and is not reported as slanted.
			return p1.x == p2.x || Math.abs(p1.x - p2.x) < 5;
		}

		private boolean isHorizontalSegment() {
			// The same 5-unit tolerance applies to horizontal segments. A segment can be both
			// horizontal and vertical when it is short in both directions.
			return p1.y == p2.y || Math.abs(p1.y - p2.y) < 5;
		}

		/** Returns this segment as {@link Line2D.Double}. */
		private Line2D.Double asDoubleLine2D() {
			return new Line2D.Double(p1, p2);
		}

		/**
		 * {@inheritDoc}
		 *
		 * Compare first the two start point coordinates, then the two end point coordinates
		 */
		@Override
		public int compareTo(Segment otherSegment) {

			// Start point X coordinate comparison
			int result = p1.x - otherSegment.p1.x;
			if (result != 0) {
				return result;
			}

			// Start point Y coordinate comparison
			result = p1.y - otherSegment.p1.y;
			if (result != 0) {
				return result;
			}

			// End point X coordinate comparison
			result = p2.x - otherSegment.p2.x;
			if (result != 0) {
				return result;
			}

			// End point Y coordinate comparison
			result = p2.y - otherSegment.p2.y;
			return result;
		}
	}
}
