/*
 * Scans the unfiltered text of a file line by line for each configured snippet and stores a
 * finding for every pair of snippet and line where the line contains that snippet. Because the
 * outer loop runs over snippets, a line holding two different snippets yields two findings, while
 * a snippet occurring twice on one line yields only one. Matching is a plain case-sensitive
 * substring test on each line.
 */
package eu.galriro.check.cross_language;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Finds certain configured text snippets, e.g. XXX, TODO, FIXME etc., in the
 * file and creates a finding for each line containing one of them.
 * 
 * @solmerio.check.id cqse-avoid-using-certain-text-snippets
 * @solmerio.check.type line-based-scanning
 */
@Check(id = "cqse-avoid-using-certain-text-snippets", languages = { ELanguage.JAVA, ELanguage.CPP,
		ELanguage.CPP_MS_CLI, ELanguage.OPEN_CL, ELanguage.RUST, ELanguage.VB, ELanguage.COBOL, ELanguage.CS,
		ELanguage.ABAP, ELanguage.ADA, ELanguage.TEXT, ELanguage.XML, ELanguage.SQLSCRIPT, ELanguage.HANA_VIEW,
		ELanguage.PLSQL, ELanguage.PYTHON, ELanguage.TSQL, ELanguage.MATLAB, ELanguage.PHP, ELanguage.JAVASCRIPT,
		ELanguage.LINE, ELanguage.DELPHI, ELanguage.IEC61131, ELanguage.FORTRAN, ELanguage.XTEND, ELanguage.SWIFT,
		ELanguage.OCAML, ELanguage.OSCRIPT, ELanguage.GROOVY, ELanguage.GOSU, ELanguage.KOTLIN,
		ELanguage.OBJECTIVE_C, ELanguage.JAVADOC, ELanguage.ESQL, ELanguage.GO })
public class AvoidUsingCertainTextSnippetsCheck extends CheckImplementationBase {

	/**
	 * Comma Separated list of text snippets that should be avoided (case sensitive)
	 * e.g. TODO
	 */
	@CheckOption(name = "Text snippets to avoid", description = "The comma separated list"
			+ " of text snippets that should be avoided (case sensitive)."
			+ " Commas in text snippets need to be escaped by a backslash '\\\\,'")
	private Set<String> snippetsToAvoid = new HashSet<>();

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		// The unfiltered view is read here and the same view is named when building the location,
		// so index i refers to the same line in both.
		String[] textContentLines = StringUtils
				.splitLines(context.getTextContent(ECodeViewOption.ETextViewOption.UNFILTERED_CONTENT));

		// Findings come out grouped by snippet, not by line, since the snippet set drives the
		// outer loop.
		for (String word : snippetsToAvoid) {
			for (int i = 0; i < textContentLines.length; i++) {
				String line = textContentLines[i];

				// String.contains also matches inside longer words, so the snippet XXX matches a
				// line containing XXXL.
				if (line.contains(word)) {
					buildFinding(
							"Avoid using " + MarkupUtils.formatAsSourceCode(word) + ".",
							buildLocation().forLine(i + 1, ECodeViewOption.ETextViewOption.UNFILTERED_CONTENT))
									.createAndStore();
				}
			}
		}
	}

}
