package com.melnevo.service.project;

/** Contains the templates for creating links to external platforms in the individual, project-specific format */
public class ProjectPlatformLinks {
	/**
	 * This is a template for the to be used to create project-specific links to external platforms when building
	 * commit-related links.
	 */
	public final String commitLinkTemplate;

	/**
	 * This is a template for the to be used to create project-specific links to external platforms when building
	 * commit links in the context of a merge-request.
	 */
	public final String commitInMergeRequestLinkTemplate;

	/**
	 * Package-private so instances are only built from the meta index lookup in this package.
	 */
	ProjectPlatformLinks(String commitLinkTemplate, String commitInMergeRequestLinkTemplate) {
		this.commitLinkTemplate = commitLinkTemplate;
		this.commitInMergeRequestLinkTemplate = commitInMergeRequestLinkTemplate;
	}
}
