package org.solmerio.lib.commons.serialization;

/**
 * Base class of all entities of a serialized object stream (class descriptions, objects, strings,
 * arrays, enum literals). Each entity belongs to one {@link SerializedEntityPool} and is identified
 * there by its handle. Handle 0 stands for the null reference and is never assigned.
 */
public abstract class SerializedEntityBase {

	/** The pool this entity belongs to. */
	private final SerializedEntityPool pool;

	/** The handle of this entity in its pool. */
	private final int handle;

	/** Constructor. Registers the new entity in the given pool, which assigns its handle. */
	protected SerializedEntityBase(SerializedEntityPool pool) {
		this.pool = pool;
		this.handle = pool.addEntity(this);
	}

	/** Returns the handle of this entity in its pool. */
	public int getHandle() {
		return handle;
	}

	/** Returns the pool this entity belongs to. */
	SerializedEntityPool getPool() {
		return pool;
	}
}
