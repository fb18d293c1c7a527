package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import eu.galriro.check.framework.abap.UniqueAbapElementName;

/**
 * Prüft, ob ein Element in den work tree übernommen werden soll oder nicht.
 */
@FunctionalInterface
public interface IWorkTreeFilter {

	/** Returns whether the given element, present at the given path in the work tree, should be included or not. */
	boolean isIncluded(UniqueAbapElementName element, String path) throws GitBridgeException;

}
