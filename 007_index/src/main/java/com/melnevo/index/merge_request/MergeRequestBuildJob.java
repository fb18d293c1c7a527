package com.melnevo.index.merge_request;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/** A build job in the merge request. */
@IndexValueClass(containedInBackup = true)
public record MergeRequestBuildJob(String name, EMergeRequestBuildStatus status) implements Serializable {

}
