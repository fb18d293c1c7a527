/*
 * One table row for a file or folder. It holds the row's figure values and whether the path is
 * test code, while the base class keeps the relative path and resource type. Rows are built either
 * by Jackson from JSON or from a path descriptor.
 */
package com.melnevo.service.testgap.table;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.resource.utils.EResourceType;
import com.melnevo.service.metrics.table.SinglePathDescriptor;
import com.melnevo.service.metrics.table.TableEntryBase;

import java.util.Collection;
import java.util.List;

/**
 * Test gap statistics for a file or a folder.
 */
public class TgaTableEntry extends TableEntryBase<TgaValueEntry> {

	/**
	 * The metric values for this entry.
	 */
	@JsonProperty("metrics")
	public final List<TgaValueEntry> metrics;

	@JsonCreator
	public TgaTableEntry(
			@JsonProperty("relativePath") String relativePath,
			@JsonProperty("metrics") List<TgaValueEntry> values,
			@JsonProperty("resourceType") EResourceType resourceType,
			@JsonProperty("isTest") boolean isTest
	) {
		super(relativePath, resourceType);
		this.metrics = values;
		// isTest is an inherited field, set here after the base constructor has run.
		this.isTest = isTest;
	}

	public TgaTableEntry(SinglePathDescriptor pathDescriptor, List<TgaValueEntry> values, boolean isTest) {
		this(pathDescriptor.getRelativePath(), values, pathDescriptor.getResourceType(), isTest);
	}

	/**
	 * Gives the base class access to this row's figure values.
	 */
	@Override
	protected Collection<TgaValueEntry> getMetrics() {
		return metrics;
	}
}
