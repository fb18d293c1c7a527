package org.solmerio.engine.persistence.index;

/**
 * A project index whose store name is the name of its {@link Index} annotation.
 */
public interface IProjectIndex extends IProjectIndexBase {
	// marker interface
}
