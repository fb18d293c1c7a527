package com.melnevo.index.report.astree;

/**
 * Common base for report elements that other elements reference by a string id.
 */
public abstract class AstreeElementBase {

	/** The ID of the element. */
	private final String id;

	/** Constructor. */
	protected AstreeElementBase(String id) {
		this.id = id;
	}

	/**
	 * Returns the ID of the element.
	 */
	public String getId() {
		return id;
	}

}
