package com.melnevo.service.testgap.prioritization;

import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.Nullable;

/**
 * Change data for a single method, collected once per batch and shared across all metrics.
 * Contains the current and the reference version of the method.
 *
 * @param currentMethodContent       current method body
 * @param referenceMethodContent     reference method body
 * @param currentCyclomaticComplexity complexity of the current method
 * @param referenceCyclomaticComplexity complexity of the reference method
 * @param referenceMethodLoc         lines of code of the reference method
 * @param referenceMethodRegion      region of the reference method in the reference file, or {@code null} if not found
 */
public record MethodPrioritizationInputData(String currentMethodContent,
											String referenceMethodContent, 
											int currentCyclomaticComplexity, 
											int referenceCyclomaticComplexity, 
											int referenceMethodLoc,
											@Nullable OffsetBasedRegion referenceMethodRegion) {

	/**
	 * Empty contents, zero complexities and a null region, so hasReferenceData returns false.
	 */
	@TestOnly
	public MethodPrioritizationInputData() {
		this("", "", 0, 0, 0, null);
	}

	/**
	 * Returns {@code true} if reference data is available for this method.
	 */
	public boolean hasReferenceData() {
		// Only the region decides availability; the other reference fields may hold defaults even
		// when no reference was found.
		return referenceMethodRegion != null;
	}
}
