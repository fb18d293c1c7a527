package org.solmerio.engine.persistence.index;

/**
 * A project index of which several instances exist in a project, each in its own store. The name given when opening
 * the index is the store name; the name in the {@link Index} annotation is only a placeholder.
 */
public interface IProjectIndexWithDynamicName extends IProjectIndexBase {

	/** Sets the store name of this index instance; called right after construction. */
	void setName(String name);

	/** Returns the store name of this index instance. */
	@Override
	String getName();
}
