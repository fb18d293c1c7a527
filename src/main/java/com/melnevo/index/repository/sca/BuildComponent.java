package com.melnevo.index.repository.sca;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A component of a build (e.g. a library the build depends on) that a {@link CompositionViolation} affects.
 *
 * @param name        the name of the component.
 * @param version     the version of the component.
 * @param componentId the identifier of the component in the software composition analysis tool.
 */
@IndexValueClass(containedInBackup = true)
public record BuildComponent(@JsonProperty("name") String name, @JsonProperty("version") String version,
		@JsonProperty("componentId") String componentId) implements Serializable {
}
