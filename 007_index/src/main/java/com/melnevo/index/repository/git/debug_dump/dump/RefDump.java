/*
 * Copies a JGit Ref into plain string fields that Jackson can write and read back. The JSON
 * constructor restores a dump from its properties, while the Ref constructor captures the name,
 * the object id, the optional peeled id and, for symbolic refs, the target as a nested dump.
 */
package com.melnevo.index.repository.git.debug_dump.dump;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;

/** Serializable representation of a {@link Ref}. */
@SuppressWarnings("unused")
public class RefDump {

	/** Contains for example "refs/heads/master". */
	@JsonProperty
	public final String name;

	@JsonProperty
	public final String objectId;

	@JsonProperty
	@Nullable
	public final String peeledObjectId;

	/** Used to represent symbolic refs */
	@Nullable
	@JsonProperty
	public final RefDump target;

	@JsonCreator
	public RefDump(
			@JsonProperty(value = "name") String name,
			@JsonProperty(value = "objectId") String objectId,
			@JsonProperty(value = "peeledObjectId") @Nullable String peeledObjectId,
			@JsonProperty(value = "target") @Nullable RefDump target) {
		this.name = name;
		this.objectId = objectId;
		this.peeledObjectId = peeledObjectId;
		this.target = target;
	}

	@SuppressWarnings("ConstantConditions")
	public RefDump(Ref ref) {
		this.name = ref.getName();
		this.objectId = ref.getObjectId().getName();
		ObjectId peeledObjectId = ref.getPeeledObjectId();
		this.peeledObjectId = peeledObjectId != null ? peeledObjectId.getName() : null;
		Ref refTarget = ref.getTarget();
		// JGit returns the ref itself as the target of a non-symbolic ref, so an identity check
		// separates the two cases, and symbolic refs recurse down their chain of targets.
		if (refTarget != ref) {
			this.target = new RefDump(refTarget);
		} else {
			this.target = null;
		}
	}

}
