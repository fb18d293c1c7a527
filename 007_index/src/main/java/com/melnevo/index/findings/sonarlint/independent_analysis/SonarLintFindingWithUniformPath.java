package com.melnevo.index.findings.sonarlint.independent_analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.melnevo.index.findings.sonarlint.SonarLintFinding;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Record to associate a {@link SonarLintFinding} with its {@code UniformPath} representation,
 * explicitly as a String.
 */
@IndexValueClass
public record SonarLintFindingWithUniformPath(String uniformPath, SonarLintFinding finding)
		implements Serializable {

	/**
	 * Changing the record components without bumping this breaks reading cached entries.
	 */
	private static final long serialVersionUID = 1;

	@SuppressWarnings("unused") // used in record serialization
	@JsonCreator
	public SonarLintFindingWithUniformPath {
	}
}
