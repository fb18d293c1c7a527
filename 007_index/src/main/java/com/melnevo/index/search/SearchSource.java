package com.melnevo.index.search;

import com.google.common.base.Objects;

/**
 * Represents the source for a certain search token in the code search, identified by its source type and source
 * name.
 */
public class SearchSource {

	/** E.g. PATH */
	private final ESearchTokenSourceType sourceType;

	/** E.g. "src/main/java/BoneYard.java" */
	private final String sourceName;

	/** Constructor */
	public SearchSource(ESearchTokenSourceType sourceType, String sourceName) {
		this.sourceType = sourceType;
		this.sourceName = sourceName;
	}

	/** Getter. */
	public ESearchTokenSourceType getSourceType() {
		return sourceType;
	}

	/** Getter. */
	public String getSourceName() {
		return sourceName;
	}

	@Override
	public int hashCode() {
		// Must stay consistent with equals, which compares both type and name.
		return Objects.hashCode(sourceType, sourceName);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SearchSource)) {
			return false;
		}

		SearchSource other = (SearchSource) obj;
		// Throws when this source's name is null.
		return sourceType == other.sourceType && sourceName.equals(other.sourceName);
	}
}
