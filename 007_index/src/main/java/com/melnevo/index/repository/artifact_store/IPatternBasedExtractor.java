package com.melnevo.index.repository.artifact_store;

/**
 * Extracts one value from an item path using a configured pattern, as done for branch, repository
 * and prefix in ArtifactStoreRepositoryInfoBase.
 */
public interface IPatternBasedExtractor {

	/**
	 * Extracts something from the full path. The exact thing that's being extracted depends on what the pattern was
	 * configured with, but this attempts to find a single condensed piece of information based on a large, complicated
	 * file path.
	 * @param fullPath the path to where the full data exists (this might be a JFrog or S3 path).
	 * @return the extracted information.
	 * @throws ExtractionFailedException thrown if the extraction pattern did not apply to the given path. Callers
	 * 									 can decide themselves whether they want to stop the import or simply treat the
	 * 									 item as if it never existed.
	 */
	String extractFrom(String fullPath) throws ExtractionFailedException;
}
