/*
 * Runs a Clang cursor visitor supplied by a subclass over the main translation unit and stores
 * each result as a finding. execute gets the translation unit wrapper from the context, and
 * runVisitorAndGetFindings creates the visitor and walks the root cursor's children with it. The
 * visitor collects location and message pairs, which execute turns into findings at offsets in the
 * filtered text.
 */
package eu.galriro.check.cpp.clang.base;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.util.clang.ClangTranslationUnitWrapper;
import eu.galriro.check.util.clang.visitors.FindingCollectingClangCursorVisitorBase;
import eu.galriro.clang.CXCursor;
import eu.galriro.clang.ClangBinding;
import eu.galriro.clang.SWIGTYPE_p_CXTranslationUnitImpl;

import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.lib.commons.collections.Pair;

/** Base class for checks that use a {@link ClangTranslationUnitWrapper}. */
public abstract class ClangCursorVisitorCheckBase extends CheckImplementationBase {

	@Override
	public void execute() throws CheckException {
		// When this toggle is enabled the check stores nothing and never asks the context for the
		// translation unit wrapper.
		if(EFeatureToggle.DISABLE_CLANG_JNI_CHECKS.isEnabled()) {
			return;
		}
		
		// The wrapper is closed when this block ends, so every finding is built while the
		// translation unit is still open.
		try(ClangTranslationUnitWrapper clangTranslationUnitWrapper = context.getClangTranslationUnitWrapper()) {

			List<Pair<TextRegionLocation, String>> findings = runVisitorAndGetFindings(clangTranslationUnitWrapper);

			for (Pair<TextRegionLocation, String> finding : findings) {
				// The pair's second element is the message and its first element holds raw
				// offsets, read against the same filtered content that the visitor was given as
				// file text.
				buildFinding(finding.getSecond(),
					buildLocation().betweenOffsets(finding.getFirst().getRawStartOffset(),
						finding.getFirst().getRawEndOffset(), ECodeViewOption.ETextViewOption.FILTERED_CONTENT)).createAndStore();
			}
		}
	}

	/**
	 * Runs the visitor that extenders need to implement and returns the findings
	 * that were reported inside the visitor.
	 */
	private List<Pair<TextRegionLocation, String>> runVisitorAndGetFindings(ClangTranslationUnitWrapper translationUnitWrapper) throws CheckException {
		SWIGTYPE_p_CXTranslationUnitImpl mainTranslationUnit = translationUnitWrapper.getMainTranslationUnit();
		CXCursor rootCursor = translationUnitWrapper.getMainRootCursor();
		String fileText = context.getTextContent(ECodeViewOption.ETextViewOption.FILTERED_CONTENT);
		FindingCollectingClangCursorVisitorBase visitor = createVisitor(mainTranslationUnit, context.getUniformPath(),
			fileText);
		// The visitor gathers its findings as it walks the root's children.
		ClangBinding.visitChildren(rootCursor, visitor);
		return visitor.getFindings();
	}

	/**
	 * Instantiates the visitor class that the check is expected to implement.
	 */
	protected abstract FindingCollectingClangCursorVisitorBase createVisitor(SWIGTYPE_p_CXTranslationUnitImpl translationUnit, String uniformPath,
			String fileText);

}
