package com.melnevo.index.audit.analysis.xclones;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;

/**
 * One clone of an {@link ExternalXCloneClass}: a region of a file of the project or of the external repository.
 *
 * @param uniformPath
 *            the path of the file (in the external repository for an external clone)
 * @param startLine
 *            the first line of the clone (1-based, raw)
 * @param endLine
 *            the last line of the clone (1-based, raw, inclusive)
 */
public record ExternalXClone(@JsonProperty("uniformPath") String uniformPath, @JsonProperty("startLine") int startLine,
		@JsonProperty("endLine") int endLine) implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;
}
