package com.melnevo.index.code_clones.detection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/** A list of {@link CloneChunk}s, e.g. all chunks of one element or all chunks with one hash. */
public class CloneChunkList extends ArrayList<CloneChunk> {

	private static final long serialVersionUID = 1L;

	/** Constructor for an empty list. */
	public CloneChunkList() {
		super();
	}

	/** Constructor for a list holding the given chunks. */
	public CloneChunkList(Collection<? extends CloneChunk> chunks) {
		super(chunks);
	}

	/** Returns the distinct hashes of the chunks in this list, in the order of their first occurrence. */
	public Set<Long> getIncludedHashes() {
		Set<Long> hashes = new LinkedHashSet<>();
		for (CloneChunk chunk : this) {
			hashes.add(chunk.getChunkHash());
		}
		return hashes;
	}
}
