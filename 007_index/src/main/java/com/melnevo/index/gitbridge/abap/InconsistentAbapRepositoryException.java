package com.melnevo.index.gitbridge.abap;

/**
 * Indicates an inconsistency in the ABAP exports that make it impossible to
 * perform the git export.
 */
public class InconsistentAbapRepositoryException extends Exception {

	/**
	 * Thrown on export inconsistencies such as one unique element name found at several work tree
	 * paths.
	 */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public InconsistentAbapRepositoryException(String message) {
		super(message);
	}
}
