/*
 * Holds one row of a portfolio overview. It identifies the entry and its project, gives its
 * baseline and end commits and its uniform path, and may list coverage sources, which can be null.
 * Its cells map UUIDs to ColumnCellResult values, and each value may be data, a placeholder or an
 * error.
 */
package com.melnevo.index.portfolio;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

public record EntryResult(
		@JsonProperty("entryId") UUID entryId,
		@JsonProperty("projectId") PublicProjectId projectId,
		@JsonProperty("baselineCommit") CommitDescriptor baselineCommit,
		@JsonProperty("endCommit") CommitDescriptor endCommit,
		@JsonProperty("uniformPath") UniformPath uniformPath,
		@JsonProperty("coverageSources") @Nullable List<String> coverageSources,
		@JsonProperty("cells") Map<UUID, ColumnCellResult<?>> cells
) implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;
}
