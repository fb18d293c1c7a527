package eu.galriro.check.util.clang.visitors;

import eu.galriro.clang.CursorVisitor;
import eu.galriro.clang.SWIGTYPE_p_CXTranslationUnitImpl;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Base class for visitors of the clang AST of one file that collect findings (location and message)
 * while they visit, to be stored by the check after the traversal.
 */
public abstract class FindingCollectingClangCursorVisitorBase extends CursorVisitor {

	/** The translation unit the visited cursors belong to. */
	protected final SWIGTYPE_p_CXTranslationUnitImpl translationUnit;

	/** The uniform path of the visited file. */
	protected final String uniformPath;

	/** The text clang parsed, to which the offsets of the cursors refer. */
	protected final String fileText;

	private final List<Pair<TextRegionLocation, String>> findings = new ArrayList<>();

	/** Constructor. */
	protected FindingCollectingClangCursorVisitorBase(SWIGTYPE_p_CXTranslationUnitImpl translationUnit,
			String uniformPath, String fileText) {
		this.translationUnit = translationUnit;
		this.uniformPath = uniformPath;
		this.fileText = fileText;
	}

	/** Records a finding with the given message at the given location. */
	protected void reportFinding(TextRegionLocation location, String message) {
		findings.add(new Pair<>(location, message));
	}

	/** Returns the findings recorded so far, in the order they were reported. */
	public List<Pair<TextRegionLocation, String>> getFindings() {
		return findings;
	}
}
