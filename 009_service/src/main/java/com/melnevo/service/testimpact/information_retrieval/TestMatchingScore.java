/*
 * Holds a test path with its score and an optional match explanation.
 */
package com.melnevo.service.testimpact.information_retrieval;

import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

public record TestMatchingScore(UniformPath uniformPath, double score, @Nullable String matchExplanation) {


}
