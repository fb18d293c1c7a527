package org.solmerio.lib.simulink.model;

import org.jspecify.annotations.Nullable;

/** A text annotation placed in a (sub)system of a Simulink model. */
public class SimulinkAnnotation extends SimulinkElementBase {

	/** The system containing the annotation. */
	private final SimulinkBlock parent;

	/** Constructor. The annotation is added to the parent. */
	public SimulinkAnnotation(SimulinkBlock parent) {
		this.parent = parent;
		parent.addAnnotation(this);
	}

	/** Returns the system containing the annotation. */
	public SimulinkBlock getParent() {
		return parent;
	}

	/** Returns the text of the annotation. */
	public @Nullable String getText() {
		String text = getDeclaredParameter("Text");
		if (text == null) {
			text = getDeclaredParameter("Name");
		}
		return text;
	}

	@Override
	public SimulinkModel getModel() {
		return parent.getModel();
	}

	@Override
	protected @Nullable String getDefaultParameter(String name) {
		return getModel().getAnnotationDefaultParameter(name);
	}
}
