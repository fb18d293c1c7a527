package com.melnevo.service.search.result;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Wraps the path of a single file found by a file search; equality depends only on that path.
 */
public class FileResultInfo implements IResultInfo {

	private static final String PATH_PROPERTY = "path";

	/** The path of the found file. */
	@JsonProperty(PATH_PROPERTY)
	public final String path;

	/** Constructor. */
	@JsonCreator
	public FileResultInfo(@JsonProperty(PATH_PROPERTY) String path) {
		this.path = path;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		return Objects.equals(path, ((FileResultInfo) o).path);
	}

	@Override
	public int hashCode() {
		return Objects.hash(path);
	}
}
