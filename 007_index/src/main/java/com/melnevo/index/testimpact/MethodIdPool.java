package com.melnevo.index.testimpact;

import com.melnevo.commons.utils.ObjectPool;

import org.jspecify.annotations.NullMarked;

/** Pool for {@link MethodId}s. */
@NullMarked
public class MethodIdPool {

	private static final ObjectPool<MethodId> POOL = new ObjectPool<>();

	/** Gets the {@link MethodId} with the given information from a global pool. */
	public static MethodId getOrCreate(String uniformPath, int id) {
		// Interning makes equal IDs share one instance, saving memory for repeated lookups.
		return POOL.intern(new MethodId(uniformPath, id));
	}
}
