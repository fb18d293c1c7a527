// Stand-in for the Polarion ALM web-service client (not served by any registry): connects to nothing.
package com.polarion.alm.ws.client.types.tracker;

/** How one field changed in a change. */
public class FieldDiff {

	private String fieldName;

	private Object[] added;

	private Object[] removed;

	/** Creates an empty bean, filled through its setters. */
	public FieldDiff() {
		// filled through the setters
	}

	/** Returns the name of the field. */
	public String getFieldName() {
		return fieldName;
	}

	/** Sets the name of the field. */
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	/** Returns the values added to a collection field. */
	public Object[] getAdded() {
		return added;
	}

	/** Sets the values added to a collection field. */
	public void setAdded(Object[] added) {
		this.added = added;
	}

	/** Returns the values removed from a collection field. */
	public Object[] getRemoved() {
		return removed;
	}

	/** Sets the values removed from a collection field. */
	public void setRemoved(Object[] removed) {
		this.removed = removed;
	}
}
