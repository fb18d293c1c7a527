package eu.galriro.check.simulink.stateflow;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;

import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableCollection;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.datahandler.LabelLayoutData;
import org.solmerio.lib.simulink.model.stateflow.IStateflowNodeContainer;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;
import org.solmerio.lib.simulink.util.StateflowUtils;

/**
 * Checks whether text is described within the boundaries of a Stateflow state. The x- and y- offsets per letter are
 * heuristic values determined to effectively check texts within the Stateflow states.
 */
@Check(id = "cqse.jmaab.jc_0739", languages = {
		ELanguage.SIMULINK})
public class SimulinkStateflowTextInsideStatesCheck extends CheckImplementationBase {

	/** Font depicted in Stateflow blocks sometimes exceeds the label width. */
	private static final double X_FONT_OFFSET_PER_CHAR = 0.5;

	/** Font depicted in Stateflow blocks has an additional height for each additional line. */
	private static final double Y_FONT_OFFSET_PER_LINE = 0.5;

	/** Font depicted in Stateflow blocks exceeds the label width for some space characters in the text. */
	private static final double X_SPACE_OFFSET_PER_SPACE_CHAR = 1.0;

	private static final String FINDING_MESSAGE = "Stateflow state has text exceeding its boundary";

	/** Shared recommended action text */
	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action",
			"Ensure the text inside the Stateflow state is not described outside the boundary of the state.");

	@Override
	public void execute() {
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);

		if (model == null) {
			return;
		}

		UnmodifiableCollection<StateflowChart> allChartsInModel = StateflowUtils.getStateflowChartsFromModel(model,
				false);
		// Collects every node in every chart, nested ones included, so that states at any depth
		// are checked.
		List<StateflowNodeBase> allNodesInModel = allChartsInModel.stream()
				.map(chart -> StateflowUtils.listNodesRecursively(chart, false)).flatMap(Collection::stream)
				.collect(Collectors.toList());
		List<StateflowState> allStates = CollectionUtils.filterAndMap(allNodesInModel,
				node -> node instanceof StateflowState, node -> (StateflowState) node);
		List<StateflowTransition> allTransitions = allChartsInModel.stream()
				.map(chart -> StateflowUtils.getAllTransitions(chart, false)).flatMap(Collection::stream)
				.collect(Collectors.toList());

		checkStates(allStates);
		checkTransitions(allTransitions);
	}

	/**
	 * Check each state to verify all state label lines are within the boundaries of the state. A finding is created for
	 * each parent of a state in case they are violated.
	 */
	private void checkStates(Collection<StateflowState> allStates) {
		List<StateflowState> statesToCheck = CollectionUtils.filter(allStates,
				candidate -> !StringUtils.isEmpty(candidate.getLabel()));

		for (StateflowState state : statesToCheck) {
			// Splits on the two-character sequence backslash-n that the label stores in place of
			// real line breaks; only the number of lines is used from this.
			String[] stateLabelLines = state.getLabel().split("\\\\n");
			String longestLineInLabel = getLongestLineFromText(state.getLabel(), state.obtainLabelData());
			checkStateLabelBoundaries(state, longestLineInLabel, stateLabelLines.length, state.obtainLabelData());
		}
	}

	/**
	 * Check each transition to verify all state label lines are within the boundaries of the state that transition's
	 * destination is in. Note a finding will only be created for parent state of a state once.
	 */
	private void checkTransitions(Collection<StateflowTransition> allTransitions) {
		// Only transitions whose source and destination share the same parent, where that parent
		// is a state, are measured, and only against that parent.
		List<StateflowTransition> transitionsToCheck = CollectionUtils.filter(allTransitions,
				candidate -> !StringUtils.isEmpty(candidate.getLabel()) && candidate.getSrc() != null
						&& candidate.getDst() != null
						&& ((IStateflowNodeContainer) candidate.getSrc().getParent()).getStateflowId()
								.equals(((IStateflowNodeContainer) candidate.getDst().getParent()).getStateflowId())
						&& candidate.getDst().getParent() instanceof StateflowState);

		// Each parent state receives at most one transition finding, however many of its
		// transition labels overflow.
		Set<StateflowState> violatedStates = new HashSet<>();
		for (StateflowTransition transition : transitionsToCheck) {
			StateflowState dstStateParent = (StateflowState) transition.getDst().getParent();

			if (violatedStates.contains(dstStateParent)) {
				// dstStateParent already has a finding for violated boundaries of transition labels
				continue;
			}

			String[] transitionLabelLines = transition.getLabel().split("\\\\n");
			String longestLineInLabel = getLongestLineFromText(transition.getLabel(), transition.obtainLabelData());
			boolean labelExceedsState = checkTransitionLabelBoundaries(dstStateParent, longestLineInLabel,
					transitionLabelLines.length, transition.obtainLabelData());

			if (labelExceedsState) {
				violatedStates.add(dstStateParent);
			}
		}
	}

	/**
	 * The first and smallest parent state in which the transition is described is considered. If the transition's label
	 * longest line from the text is within the parent's boundaries, no finding is created and the method returns
	 * {@code false}. If the text exceeds the boundaries, a finding is added and the method returns {@code true}.
	 * <p>
	 * Note: if there are several nested states, only the destination state parent is checked, not all nested ones.
	 */
	private boolean checkTransitionLabelBoundaries(StateflowState stateToCheck, String longestTransitionLabelLine,
			int totalTransitionLabelLines, LabelLayoutData transitionLabelLayoutData) {
		boolean textInsideStateBounds = isLabelWithinStateBounds(stateToCheck, longestTransitionLabelLine,
				totalTransitionLabelLines, transitionLabelLayoutData);

		if (textInsideStateBounds) {
			return false;
		}

		context.buildFinding(FINDING_MESSAGE, buildLocation().forStateflowNode(stateToCheck))
				.addFindingProperties(RECOMMENDED_ACTION).createAndStore();
		return true;
	}

	/**
	 * Checks whether the diagonal defined by the longest line of the text (i.e. its minimal Rectangle) starting in the
	 * top left corner of the label's position, is within the boundaries of the Rectangle defined by the parent's
	 * position and size. If the Rectangle exceeds the boundaries, a finding is added for the state and recursively all
	 * parent states are checked.
	 */
	private void checkStateLabelBoundaries(StateflowState stateToCheck, String longestStateLabelLine,
			int totalStateLabelLines, LabelLayoutData stateLabelLayoutData) {
		boolean textInsideStateBounds = isLabelWithinStateBounds(stateToCheck, longestStateLabelLine,
				totalStateLabelLines, stateLabelLayoutData);

		if (textInsideStateBounds) {
			return;
		}

		context.buildFinding(FINDING_MESSAGE, buildLocation().forStateflowNode(stateToCheck))
				.addFindingProperties(RECOMMENDED_ACTION).createAndStore();

		// the label may also exceed the parent states, so check them as well
		if (stateToCheck.getParent() instanceof StateflowState) {
			StateflowState parentState = (StateflowState) stateToCheck.getParent();
			// Recursion stops at the first ancestor that contains the label or that is not a
			// state, such as the chart itself.
			checkStateLabelBoundaries(parentState, longestStateLabelLine, totalStateLabelLines, stateLabelLayoutData);
		}
	}

	/**
	 * Returns true, if the rectangle of the state contains the rectangle spanned by the longest line of the label at
	 * the label's position.
	 */
	private static boolean isLabelWithinStateBounds(StateflowState stateToCheck, String longestLabelLine,
			int totalLabelLines, LabelLayoutData labelLayoutData) {

		// determine length and height of the text based on the labelData
		FontRenderContext fontRenderContext = new FontRenderContext(new AffineTransform(), true, true);
		Font stateFont = labelLayoutData.getFont().getAwtFont();
		// Width and height come from the longest line only; the height is multiplied by the line
		// count below.
		int labelWidth = (int) stateFont.getStringBounds(longestLabelLine, fontRenderContext).getWidth();
		int lineHeight = (int) stateFont.getStringBounds(longestLabelLine, fontRenderContext).getHeight();

		Rectangle stateRectangle = stateToCheck.obtainLayoutData().getPosition();
		Point stateLabelPosition = labelLayoutData.getPosition();

		// not all spaces in the label text are only length one.
		// Therefore, there are from the total length of the longest label line...
		// ...non-space characters * x_margin...
		// ... + space characters * x_left_extra_margin
		int spacesCount = (int) longestLabelLine.chars().filter(ch -> ch == ' ').count();
		// Slack grows with text length. For example, 10 characters with 2 spaces give 0.5*8 +
		// 1.0*2 = 6 pixels removed from the measured width.
		int widthOffset = (int) (X_FONT_OFFSET_PER_CHAR * (longestLabelLine.length() - spacesCount)
				+ X_SPACE_OFFSET_PER_SPACE_CHAR * spacesCount);

		int labelWidthWithSlack = labelWidth - widthOffset;
		// for each line of text, there is a y_margin
		int labelHeightWithSlack = (int) (lineHeight - Y_FONT_OFFSET_PER_LINE) * totalLabelLines;

		// A label that reaches past any edge of the state, including one positioned outside it,
		// counts as not contained.
		return stateRectangle.contains(stateLabelPosition.x, stateLabelPosition.y, labelWidthWithSlack,
				labelHeightWithSlack);
	}

	/**
	 * Returns the longest line of a text. The font of the text is computed based on the associated labelData.
	 */
	private static String getLongestLineFromText(String text, LabelLayoutData labelLayoutData) {
		String[] stateText = text.split("\\\\n");

		String longestLine = "";
		int maxLineWidth = 0;
		FontRenderContext fontRenderContext = new FontRenderContext(new AffineTransform(), true, true);
		Font stateFont = labelLayoutData.getFont().getAwtFont();
		for (String line : stateText) {
			// "Longest" means widest as rendered in the label font, not the greatest character
			// count; ties keep the earlier line, and if every line has zero width the empty string
			// is returned.
			int lineWidth = (int) stateFont.getStringBounds(line, fontRenderContext).getWidth();
			if (lineWidth > maxLineWidth) {
				longestLine = line;
				maxLineWidth = lineWidth;
			}
		}
		return longestLine;
	}

}
