package com.melnevo.index.repository.sca;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The name of an artifact of a software composition analysis, e.g. a build or a component, together with its version.
 *
 * @param name    the name of the artifact.
 * @param version the version of the artifact.
 */
@IndexValueClass(containedInBackup = true)
public record NameWithVersion(@JsonProperty("name") String name, @JsonProperty("version") String version)
		implements Serializable {
}
