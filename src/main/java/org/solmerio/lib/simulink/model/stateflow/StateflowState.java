package org.solmerio.lib.simulink.model.stateflow;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.simulink.model.datahandler.LabelLayoutData;
import org.solmerio.lib.simulink.model.datahandler.ModelDataHandler;

/**
 * A state of a Stateflow chart. Graphical functions, MATLAB functions, truth tables and boxes are states too, told
 * apart by the {@code type} parameter ({@code OR_STATE}, {@code AND_STATE}, {@code FUNC_STATE},
 * {@code GROUP_STATE}) and the {@code eml.isEML}/{@code truthTable.isTruthTable} parameters. The content of a
 * sub-chart is held by its subviewer chart.
 */
public class StateflowState extends StateflowNodeBase implements IStateflowNodeContainer<IStateflowNodeContainer<?>> {

	/** The nodes directly in the state. */
	private final Set<StateflowNodeBase> nodes = new LinkedHashSet<>();

	/** The transitions directly in the state. */
	private final Set<StateflowTransition> transitions = new LinkedHashSet<>();

	/** The subviewer of a sub-chart or {@code null}. */
	private @Nullable StateflowChart subViewer;

	/** Constructor. */
	public StateflowState(String stateflowId) {
		super(stateflowId);
	}

	/** Returns the label (name and actions) of the state. */
	public @Nullable String getLabel() {
		return getDeclaredParameter("labelString");
	}

	/** Returns the subviewer chart of a sub-chart or {@code null}. */
	public @Nullable StateflowChart getSubViewer() {
		return subViewer;
	}

	/** Sets the subviewer chart (called by {@link StateflowChart#setParentState(StateflowState)}). */
	void setSubViewer(StateflowChart subViewer) {
		this.subViewer = subViewer;
	}

	/** Returns whether the state is a sub-chart (its content is shown in a subviewer). */
	public boolean isSubChart() {
		return subViewer != null || "SUBCHART".equals(getParameter("superState"));
	}

	/** Returns whether the state is an atomic sub-chart. */
	public boolean isAtomicSubChart() {
		return isSubChart() && "1".equals(getParameter("subchart.isAtomic"));
	}

	/** Returns whether the state is a MATLAB function. */
	public boolean isMatlabFunction() {
		return "1".equals(getParameter("eml.isEML"));
	}

	/** Returns whether the state is a truth table. */
	public boolean isTruthTable() {
		return "1".equals(getParameter("truthTable.isTruthTable"));
	}

	/** Returns whether the state is a regular (OR or AND) state, not a function or box. */
	public boolean isRegularState() {
		String type = getParameter("type");
		return type == null || "OR_STATE".equals(type) || "AND_STATE".equals(type);
	}

	@Override
	public UnmodifiableSet<StateflowNodeBase> getNodes() {
		return CollectionUtils.asUnmodifiable(nodes);
	}

	@Override
	public UnmodifiableSet<StateflowTransition> getTransitions() {
		return CollectionUtils.asUnmodifiable(transitions);
	}

	@Override
	public void addNode(StateflowNodeBase node) {
		nodes.add(node);
		node.setParent(this);
	}

	@Override
	public void addTransition(StateflowTransition transition) {
		transitions.add(transition);
		transition.setParent(this);
	}

	/** Returns the label data (text, position, font) of the state. */
	public LabelLayoutData obtainLabelData() {
		return ModelDataHandler.extractStateLabelData(this);
	}

	/** Returns whether the state is a box used as a note (a text note, {@code isNoteBox} "1"). */
	public boolean isNoteBox() {
		return "1".equals(getParameter("isNoteBox"));
	}

	/** Returns the charts nested in this state: the subviewer chart of a sub-chart, else none. */
	public List<StateflowChart> getCharts() {
		if (subViewer == null) {
			return List.of();
		}
		return List.of(subViewer);
	}
}
