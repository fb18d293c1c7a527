package com.melnevo.service.audit.exceptions_hierarchy;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * An exception tree describing the inheritance hierarchy of exceptions in the
 * application.
 */
public class ExceptionsTree {

	@JsonProperty("name")
	private String name = "";

	@JsonProperty("parentId")
	private @Nullable String parentId = "";

	@JsonProperty("children")
	private Set<ExceptionsTree> children = new LinkedHashSet<>();

	/**
	 * <i>Transitive</i> counts the number of exceptions, excluding this
	 * exception, that are the leaf exceptions in the shown inheritance tree.
	 * For example, if the sub-tree rooted at this exception is
	 * <code>(java.lang.Throwable (java.lang.Exception (org.xml.sax.SAXException
	 * (Application1Exception)(Application2Exception))))</code> the counts are
	 * Throwable: 2, Exception: 2, SAXException: 2
	 */
	@JsonProperty("countTransitiveNodes")
	private int countTransitiveNodes;

	/** Categorizes the exception according to its source. */
	@JsonIgnore
	private EExceptionSource exceptionSource;

	/** @see #name */
	public String getName() {
		return name;
	}

	/** @see #name */
	public void setName(String name) {
		this.name = name;
	}

	/** @see #parentId */
	public @Nullable String getParentId() {
		return parentId;
	}

	/** @see #parentId */
	public void setParentId(@Nullable String parentId) {
		this.parentId = parentId;
	}

	/** @see #children */
	public Set<ExceptionsTree> getChildren() {
		return children;
	}


	/** @see #exceptionSource */
	public void setExceptionSource(EExceptionSource exceptionSource) {
		this.exceptionSource = exceptionSource;
	}

	/** Adds a child. */
	public void addChild(ExceptionsTree child) {
		children.add(child);
	}

	/**
	 * Return <code>true</code> if this exception <code>parentId</code> is
	 * unknown (the found instance of this exception did not give an explicit
	 * parent class).
	 */
	public boolean isParentExceptionUnknown() {
		return parentId == null;
	}

	/** Sets this exception <code>parentId</code> unknown. */
	public void setParentIdIsUnknown() {
		setParentId(null);
	}

	/** Returns <code>true</code> if the inheritance sub-tree rooted at this exception is not empty. */
	public boolean hasChildren() {
		return !getChildren().isEmpty();
	}

	/**
	 * Prunes paths in the exceptions tree.
	 * <ul>
	 * <li><code>pruneChildren</code> acts as a post-order visitor and updates
	 * the nodes at each visit.
	 * <li>A leaf node of this tree is pruned (removed from the tree) if its
	 * exception source is not kept without children (see
	 * {@link EExceptionSource#isKeepIfNoChildrenExist()}).
	 * </ul>
	 */
	public void pruneChildren() {
		// Children are pruned first, so a parent left empty by pruning can itself be removed by
		// its own parent in the same pass.
		children.forEach(ExceptionsTree::pruneChildren);
		children.removeIf(ExceptionsTree::shouldBePruned);
	}

	/** @see {@link #pruneChildren()}. */
	public boolean shouldBePruned() {
		// exceptionSource must be set before this is called, or a leaf throws a
		// NullPointerException.
		return !hasChildren() && !exceptionSource.isKeepIfNoChildrenExist();
	}

	/** See {@link #countTransitiveNodes}. */
	public void updateCountValues() {
		// Children are updated first because the sum below reads their already computed counts.
		children.forEach(ExceptionsTree::updateCountValues);
		List<ExceptionsTree> filteredChildren = children.stream().filter(
				node -> node.children.isEmpty()).toList();
		// Each direct leaf counts 1 and each child adds its own count; in the documented example
		// SAXException has 2 leaf children, giving 2, and each ancestor passes the 2 up.
		countTransitiveNodes = filteredChildren.size() + children.stream()
				.mapToInt(node -> node.countTransitiveNodes).sum();
	}

	/** Returns a string representation of this exceptions tree. */
	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
