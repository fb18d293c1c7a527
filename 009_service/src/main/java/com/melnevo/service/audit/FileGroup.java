package com.melnevo.service.audit;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Represents a named group of files.
 */
public class FileGroup {

	@JsonProperty("name")
	private final String name;

	/**
	 * Package-visible and mutable; getFiles hands out this same list, so callers can change the
	 * group's contents.
	 */
	@JsonProperty("files")
	final List<CodeFileInfo> files = new ArrayList<>();

	public FileGroup(String name) {
		// A null name fails right away instead of failing later during JSON serialization.
		this.name = Objects.requireNonNull(name);
	}

	/**
	 * Adds the given file info to this group.
	 */
	public void addFileInfo(CodeFileInfo fileInfo) {
		files.add(fileInfo);
	}

	public String getName() {
		return name;
	}

	public List<CodeFileInfo> getFiles() {
		return files;
	}

}
