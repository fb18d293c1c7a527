package com.melnevo.index.testgap.treemap;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.treemap.ITreeMapNode;

/**
 * Base class for all tree map nodes.
 */
@JsonDeserialize(using = TreeMapNodeDeserializer.class)
@IndexValueClass(containedInBackup = true)
public abstract class TreeMapNodeBase<T> implements ITreeMapNode<T>, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Property name of the uniform path (AUP + "/" + file) field, relevant for
	 * metrics processing.
	 */
	protected static final String UNIFORM_PATH_PROPERTY = "uniformPath";

	/** The name of the area property. */
	protected static final String AREA_PROPERTY = "area";

	/** The name of the children property. */
	private static final String CHILDREN_PROPERTY = "children";

	/**
	 * The tree-unique uniform path (AUP + "/" + file) as it is used to search for
	 * meta data and the referenced element identifier for findings.
	 */
	@JsonProperty("uniformPath")
	protected final String uniformPath;

	/** The x coordinate for layout. */
	@JsonProperty("x")
	protected double x;

	/** The y coordinate for layout. */
	@JsonProperty("y")
	protected double y;

	/** The width for layout. */
	@JsonProperty("width")
	protected double width;

	/** The height for layout. */
	@JsonProperty("height")
	protected double height;

	/**
	 * The area is relevant for open/close state in the view. For leaves it is the
	 * value itself, for composites the sum of the values of the children.
	 */
	@JsonProperty("area")
	protected double area;

	/**
	 * The list of children. Can be null.
	 */
	@JsonProperty("children")
	@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
	@ArraySchema(schema = @Schema(implementation = TreeMapNodeBase.class))
	@JsonDeserialize(as = ArrayList.class, contentUsing = TreeMapNodeDeserializer.class)
	private @Nullable List<ITreeMapNode<T>> children;

	/**
	 * Map of the children indexed by their element name. Can be <code>null</code>.
	 */
	@JsonIgnore
	private Map<String, TreeMapNodeBase<T>> namedChildrenMap;

	/** Creates a leaf node without children. */
	protected TreeMapNodeBase(String uniformPath) {
		this.uniformPath = uniformPath;
	}

	/** Gets the element name from the uniform path. */
	protected String getElementName() {
		return UniformPathUtils.getElementName(uniformPath);
	}

	@Override
	public String getText() {
		return uniformPath;
	}

	@Override
	public List<ITreeMapNode<T>> getChildren() {
		// A node without children keeps children null until the first addChild, so readers get an
		// empty list rather than null.
		if (children == null) {
			return CollectionUtils.emptyList();
		}
		return children;
	}

	/**
	 * Adds all given nodes as children. This method is suitable for JSON parsing
	 * (used by reflection), type of children required during calculation cannot be
	 * given before nothing is added.
	 */
	@JsonSetter(CHILDREN_PROPERTY)
	public <S extends TreeMapNodeBase<T>> void addAllChildren(List<S> children) {
		for (S child : children) {
			addChild(child);
		}
	}

	/** Adds the given node as a child. */
	public <S extends TreeMapNodeBase<T>> void addChild(S child) {
		// Both collections are created together, so namedChildrenMap is non-null exactly when
		// children is; getChild relies on that.
		if (children == null) {
			children = new ArrayList<>();
			namedChildrenMap = new HashMap<>();
		}
		children.add(child);
		// Two children with the same element name both stay in the list, but the map then holds
		// only the later one.
		namedChildrenMap.put(child.getElementName(), child);
	}

	/** Returns the requested child of this node. */
	public <S extends TreeMapNodeBase<T>> S getChild(String elementName) {
		if (namedChildrenMap != null) {
			return (S) namedChildrenMap.get(elementName);
		}
		return null;
	}

	/**
	 * Gets the child with the given path in the subtree. In case the child does not
	 * exist, it is created using the node factory.
	 */
	public TreeMapNodeBase<T> getOrCreateChild(String uniformPath,
			Function<String, ? extends TreeMapNodeBase<T>> nodeFactory) {
		// An empty path names this node itself, so no child is created.
		if (uniformPath.isEmpty()) {
			return this;
		}
		String[] parts = UniformPathUtils.splitPath(uniformPath);

		TreeMapNodeBase<T> currentNode = this;
		for (String part : parts) {
			// Locking each node while checking and adding its child keeps two concurrent callers
			// from creating the same child twice; only one node is locked at a time.
			synchronized (currentNode) {
				TreeMapNodeBase<T> child = currentNode.getChild(part);
				if (child == null) {
					// The child path is built from the parent's path, so nodes created here have
					// uniform paths matching their position in the tree.
					String childUniformPath = UniformPathUtils
							.concatenate(new String[] { currentNode.getUniformPath(), part });
					child = nodeFactory.apply(childUniformPath);
					currentNode.addChild(child);
				}
				currentNode = child;
			}
		}
		return currentNode;
	}

	/** {@inheritDoc} */
	@Override
	public double getArea() {
		return area;
	}

	/** {@inheritDoc} */
	@Override
	public double recalculateAreaAggregates() {
		// Leaves keep their own area; only nodes with children overwrite it with the recursive
		// sum, for example children with areas 2 and 3 give 5.
		if (children != null && !children.isEmpty()) {
			area = 0;
			for (ITreeMapNode<T> child : children) {
				area += child.recalculateAreaAggregates();
			}
		}
		return area;
	}

	/** Gets uniform path. */
	public String getUniformPath() {
		return uniformPath;
	}

	@Override
	public Rectangle2D getLayoutRectangle() {
		// Returns a new rectangle each call, so changing it does not move the node; use
		// setLayoutRectangle.
		return new Rectangle2D.Double(x, y, width, height);
	}

	@Override
	public void setLayoutRectangle(Rectangle2D rect) {
		x = rect.getX();
		y = rect.getY();
		width = rect.getWidth();
		height = rect.getHeight();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return uniformPath;
	}
}
