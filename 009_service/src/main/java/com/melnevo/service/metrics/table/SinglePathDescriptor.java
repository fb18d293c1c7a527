package com.melnevo.service.metrics.table;

import com.melnevo.index.resource.utils.EResourceType;

import java.util.Objects;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Path descriptor for a single node (or sub-tree) */
public class SinglePathDescriptor {

	private String rootPath;

	private String relativePath;

	private EResourceType resourceType;

	private boolean isContentExcluded;

	public SinglePathDescriptor(String rootPath, String relativePath, EResourceType resourceType) {
		this.rootPath = rootPath;
		this.relativePath = relativePath;
		this.resourceType = resourceType;
	}

	/**
	 * Returns the relative part of the path relative to {@link #rootPath}. An empty/null value means that the root path
	 * points directly to the element.
	 */
	public String getRelativePath() {
		return relativePath;
	}

	/** Returns the root path of the descriptor. May be null/empty for the root. */
	public String getRootPath() {
		return rootPath;
	}

	/** @see TableEntryBase#resourceType */
	public EResourceType getResourceType() {
		return resourceType;
	}

	/** Return true if the contents of the resource are excluded */
	public boolean isContentExcluded() {
		return isContentExcluded;
	}

	/**
	 * Sets the flag that the contents of the resource are excluded
	 */
	public void setIsContentExcluded(boolean isContentExcluded) {
		this.isContentExcluded = isContentExcluded;
	}

	/** Builds the full uniform path by gluing {@link #rootPath} and {@link #relativePath} together. */
	public String getUniformPath() {
		// Null or empty relative path means the root path names the element itself, e.g. root
		// "src" and relative "" give "src".
		if (StringUtils.isEmpty(relativePath)) {
			return rootPath;
		}
		// Only when both parts are non-empty is the separator inserted, e.g. "src" and "a/B.java"
		// give "src/a/B.java".
		if (StringUtils.isEmpty(rootPath)) {
			return relativePath;
		}
		return rootPath + UniformPathUtils.SEPARATOR + relativePath;
	}

	@Override
	public String toString() {
		String prefix = "";
		if (isContentExcluded) {
			prefix = "[Excluded] ";
		}
		String root = rootPath;
		// Shows the empty root as "." so the output stays readable.
		if (StringUtils.isEmpty(root)) {
			root = ".";
		}
		return prefix + root + " + " + relativePath + " (" + resourceType + ")";
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof SinglePathDescriptor) {
			// contentEquals on the getters throws on a null root or relative path, although the
			// getters allow null/empty values; only empty strings compare safely.
			return this.isContentExcluded() == ((SinglePathDescriptor) obj).isContentExcluded()
					&& this.getRootPath().contentEquals(((SinglePathDescriptor) obj).getRootPath())
					&& this.getRelativePath().contentEquals(((SinglePathDescriptor) obj).getRelativePath())
					&& this.getResourceType() == ((SinglePathDescriptor) obj).getResourceType();
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Uses the same four fields as equals, keeping hash codes consistent for equal
		// descriptors.
		return Objects.hash(rootPath, relativePath, resourceType, isContentExcluded);
	}

}
