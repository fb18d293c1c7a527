package com.melnevo.index.repository.git.github.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Attached to a "CheckRun" to identify the pull-request it refers to.
 *
 * @param number the number of the pull-request
 */
@IndexValueClass
public record CheckRunPullRequest(@JsonProperty("number") int number) implements Serializable {
}
