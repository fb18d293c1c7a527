/*
 * Pairs an import info's original path with its corrected path as an immutable value; equality and
 * hashing both use the two strings, so instances can act as set elements or map keys.
 */
package com.melnevo.index.external.input;

import java.util.Objects;

/**
 * A path of an import info together with its corrected path variant.
 */
class ImportInfoPath {

	private final String originalPath;
	private final String correctedPath;

	public ImportInfoPath(String originalPath, String correctedPath) {
		this.originalPath = originalPath;
		this.correctedPath = correctedPath;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		ImportInfoPath that = (ImportInfoPath) o;
		// Expects non-null paths, since a null originalPath here throws NullPointerException.
		return originalPath.equals(that.originalPath) && correctedPath.equals(that.correctedPath);
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares, keeping both consistent.
		return Objects.hash(originalPath, correctedPath);
	}

	String getOriginalPath() {
		return originalPath;
	}

	String getCorrectedPath() {
		return correctedPath;
	}
}
