package com.melnevo.index.repository.git.common.voting_info;

import com.melnevo.index.links.MelnevoCommitLinkProvider;

/** Represents a title and details text */
public interface IAnnotationInfo {

	/** Returns a title describing the result*/
	String getTitle();

	/** Returns the details of the result as text */
	String createAnnotationDetails(MelnevoCommitLinkProvider linkProvider, int maxLength);
}
