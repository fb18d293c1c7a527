package org.solmerio.lib.commons.treemap;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * A node of a tree map: a rectangle whose area is proportional to a size, laid out within the rectangle of
 * its parent.
 *
 * @param <T>
 *            the type of the data attached to the nodes.
 */
public interface ITreeMapNode<T> {

	/** Returns the text describing the node (e.g. its path). */
	String getText();

	/** Returns the child nodes (empty for leaves). */
	List<ITreeMapNode<T>> getChildren();

	/** Returns the area of the node, which for inner nodes is the sum of the areas of their children. */
	double getArea();

	/** Recomputes the areas of all inner nodes below (and including) this one from the leaves and returns it. */
	double recalculateAreaAggregates();

	/** Returns the rectangle the node was laid out to. */
	Rectangle2D getLayoutRectangle();

	/** Sets the rectangle the node is laid out to. */
	void setLayoutRectangle(Rectangle2D rectangle);

	/** Returns the color to draw the node with. */
	Color getColor();
}
