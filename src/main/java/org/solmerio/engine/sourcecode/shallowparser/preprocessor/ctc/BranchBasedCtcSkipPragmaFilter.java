package org.solmerio.engine.sourcecode.shallowparser.preprocessor.ctc;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.sourcecode.coverage.volume.CodeBranch;

/**
 * Filters coverable branches by CTC++ skip pragmas: a branch whose entity lies in a skipped region is dropped. After
 * the traversal, {@link #getRetainedCodeBranches()} returns the branches not skipped.
 */
public class BranchBasedCtcSkipPragmaFilter extends CtcSkipPragmaFilterBase {

	/** The branches to filter. */
	private final List<CodeBranch> branches;

	/** The entities found in skipped regions. */
	private final Set<ShallowEntity> skippedEntities = Collections.newSetFromMap(new IdentityHashMap<>());

	/** Constructor. */
	public BranchBasedCtcSkipPragmaFilter(List<CodeBranch> branches) {
		this.branches = branches;
	}

	@Override
	protected void handleSkippedEntity(ShallowEntity entity) {
		skippedEntities.add(entity);
	}

	/** Returns the branches whose entities were not found in a skipped region during the traversal. */
	public Set<CodeBranch> getRetainedCodeBranches() {
		Set<CodeBranch> retained = new LinkedHashSet<>();
		for (CodeBranch branch : branches) {
			if (!skippedEntities.contains(branch.getEntity())) {
				retained.add(branch);
			}
		}
		return retained;
	}
}
