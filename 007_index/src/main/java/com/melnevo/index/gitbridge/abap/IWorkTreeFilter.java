package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import org.solmerio.engine.abap.UniqueAbapElementName;

/** Filter used by the AbapWorkTreeManager. */
@FunctionalInterface
public interface IWorkTreeFilter {

	/**
	 * Determines whether the given element (i.e. path) is part of this filter or
	 * not
	 */
	boolean isIncluded(UniqueAbapElementName element, String workTreePath) throws GitBridgeException;
}
