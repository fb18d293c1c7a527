package com.melnevo.index.repository.sca;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.sca.jfrog.JFrogClasses;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A build known to the software composition analysis tool, with the data of its latest version.
 *
 * @param name               the name of the build.
 * @param buildRepository    the repository holding the build's information in the tool.
 * @param latestVersion      the latest version of the build.
 * @param latestBuildTime    when the latest version was built.
 * @param numberOfVersions   the number of versions of the build.
 * @param updatedAt          when the build was last updated in the tool; a change means it must be synchronized again.
 * @param providerBaseUrl    the base URL of the tool instance the build comes from.
 * @param externalProjectKey the key of the tool's project the build belongs to.
 */
@IndexValueClass(containedInBackup = true)
public record BuildInfo(@JsonProperty("name") String name, @JsonProperty("buildRepository") String buildRepository,
		@JsonProperty("latestVersion") String latestVersion, @JsonProperty("latestBuildTime") String latestBuildTime,
		@JsonProperty("numberOfVersions") int numberOfVersions, @JsonProperty("updatedAt") String updatedAt,
		@JsonProperty("providerBaseUrl") String providerBaseUrl,
		@JsonProperty("externalProjectKey") String externalProjectKey) implements Serializable {

	/** Creates the build info for a build listed by JFrog Xray at the given URL, in the given Xray project. */
	public static BuildInfo forJfrogBuild(JFrogClasses.XrayBuildInfo jfrogBuild, String jfrogUrl, String projectKey) {
		return new BuildInfo(jfrogBuild.name(), jfrogBuild.buildRepository(), jfrogBuild.latestVersion(),
				jfrogBuild.latestBuildTime(), jfrogBuild.numberOfVersions(), jfrogBuild.updatedAt(), jfrogUrl,
				projectKey);
	}
}
