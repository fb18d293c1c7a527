package com.melnevo.service.documentation;

import com.melnevo.service.documentation.layout.Layouter;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

public abstract class DocumentationNodeBase<C extends DocumentationNodeBase<?>> {

	protected final String readableName;
	protected final String description;

	/** Basic constructor */
	public DocumentationNodeBase(String readableName, String description) {
		this.readableName = readableName;
		this.description = description;
	}

	protected abstract List<C> getChildren();

	/**
	 * Generates the layout (specified with {@link Layouter}) for {@code this}.<br>
	 *
	 * A call of this method is divided into four steps:
	 * <ol>
	 * <li> {@link #layoutPrefix}</li>
	 * <li> {@link #layoutStart}</li>
	 * <li> {@link #layoutChildren} (that triggers recursive descent)</li>
	 * <li> {@link #layoutEnd}</li>
	 * </ol>
	 */
	public String layout(Layouter layouter) {
		layoutPrefix(layouter);
		layoutStart(layouter);
		layoutChildren(layouter);
		layoutEnd(layouter);
		return layouter.getLayoutedText();
	}

	/**
	 * Generates the prefix to be added by {@code this} to the layout. Ths first step
	 * to be executed when {@link #layout} is called.
	 *
	 */
	protected void layoutPrefix(Layouter layouter) {
		// Place holder implementation, only implemented by subclasses if needed.
	}

	/**
	 * Generates the text to be added for {@code this} to the layout. Ths second step to
	 * be executed when {@link #layout} is called.
	 *
	 */
	protected void layoutStart(Layouter layouter) {
		// Place holder implementation, only implemented by subclasses if needed.
	}

	/**
	 * Generates the text to be added for {@code children} to the layout. Ths third step to
	 * be executed when {@link #layout} is called.
	 *
	 */
	protected void layoutChildren(Layouter layouter) {
		if (!hasChildren()) {
			return;
		}
		List<C> sortedChildren = CollectionUtils.sort(getChildren(), (o1, o2) -> o1.compareTo(o2));
		for (C child : sortedChildren) {
			child.layout(layouter);
		}
	}

	/**
	 * Generates the text to be added for {@code this} to the layout. Ths last step to
	 * be executed when {@link #layout} is called.
	 *
	 */
	protected void layoutEnd(Layouter layouter) {
		// Place holder implementation, only implemented by subclasses if needed.
	}

	protected boolean hasChildren() {
		return !CollectionUtils.isNullOrEmpty(getChildren());
	}

	/**
	 * Compares the two objects based on their readable names.
	 *
	 * @see java.util.Comparator#compare
	 */
	protected <T extends DocumentationNodeBase<?>> int compareTo(T o) {
		return readableName.compareTo(o.readableName);
	}
}
