/*
 * Immutable description of one uploaded file: the directory part and the last segment of its
 * target path, plus its size in bytes. The public constructor builds it from an outgoing file by
 * splitting the target path at the last slash.
 */
package com.melnevo.index.repository.artifact_store.external_storage.file_system.synchronized_path_mapping;

import com.melnevo.index.external.input.external_storage.IOutgoingExternalStorageFile;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

public record MelnevoItem(String itemPath, String itemName, long contentLength) {

	public MelnevoItem(IOutgoingExternalStorageFile file) {
		this(StringUtils.splitAtLast(file.getTargetPath(), '/'), file.getContentSizeInBytes());
	}

	/**
	 * Lets the public constructor split the path once and pass both halves on.
	 */
	private MelnevoItem(Pair<String, String> pathAndName, long contentLength) {
		this(pathAndName.getFirst(), pathAndName.getSecond(), contentLength);
	}

	/**
	 * The key used by PathMapping's Melnevo-path map, so add and remove must agree on it.
	 */
	public String getFullPath() {
		// For example, item path "p" and name "a.zip" give "p/a.zip".
		return this.itemPath + "/" + this.itemName;
	}
}
