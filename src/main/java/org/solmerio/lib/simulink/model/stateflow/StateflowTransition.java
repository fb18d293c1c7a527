package org.solmerio.lib.simulink.model.stateflow;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.simulink.model.datahandler.LabelLayoutData;
import org.solmerio.lib.simulink.model.datahandler.ModelDataHandler;
import org.solmerio.lib.simulink.model.datahandler.TransitionLayoutData;

/** A transition between two nodes of a Stateflow chart. Default transitions have no source. */
public class StateflowTransition extends StateflowElementBase<IStateflowNodeContainer<?>> {

	/** The source node or {@code null} (default transition). */
	private final @Nullable StateflowNodeBase src;

	/** The destination node or {@code null} (dangling transition). */
	private final @Nullable StateflowNodeBase dst;

	/** Constructor. The transition registers itself at its source and destination. */
	public StateflowTransition(String stateflowId, @Nullable StateflowNodeBase src, @Nullable StateflowNodeBase dst) {
		super(stateflowId);
		this.src = src;
		this.dst = dst;
		if (src != null) {
			src.addOutTransition(this);
		}
		if (dst != null) {
			dst.addInTransition(this);
		}
	}

	/** Returns the source node or {@code null}. */
	public @Nullable StateflowNodeBase getSrc() {
		return src;
	}

	/** Returns the destination node or {@code null}. */
	public @Nullable StateflowNodeBase getDst() {
		return dst;
	}

	/** Returns the label of the transition (event, condition and actions) or {@code null}. */
	public @Nullable String getLabel() {
		return getDeclaredParameter("labelString");
	}

	/** Returns the chart the transition is drawn in (through subviewers up to the chart), or {@code null}. */
	public @Nullable StateflowChart accessChart() {
		IStateflowElement<?> current = getParent();
		while (current != null && !(current instanceof StateflowChart)) {
			current = (IStateflowElement<?>) current.getParent();
		}
		return (StateflowChart) current;
	}

	/** Returns the qualified name: the qualified name of the chart block and the transition ID. */
	public String buildQualifiedName() {
		StateflowChart chart = accessChart();
		if (chart != null && chart.getStateflowBlock() != null) {
			return chart.getStateflowBlock().buildQualifiedName() + ":" + getStateflowId();
		}
		return getStateflowId();
	}

	/** Returns the layout data (points of source, midpoint and destination) of the transition. */
	public TransitionLayoutData obtainLayoutData() {
		return ModelDataHandler.extractTransitionLayoutData(this);
	}

	/** Returns the label data (text, position, font) of the transition. */
	public LabelLayoutData obtainLabelData() {
		return ModelDataHandler.extractTransitionLabelData(this);
	}

	/** Returns the ID of the transition (its Stateflow ID). */
	public String getId() {
		return getStateflowId();
	}
}
