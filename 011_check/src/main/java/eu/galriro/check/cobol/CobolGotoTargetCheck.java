package eu.galriro.check.cobol;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.OptionalInt;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.markup.MarkupUtils;

/**
 * Reports GO TO statements that target a paragraph of the current section other
 * than the last paragraph of that section.
 */
@Check(id = "cqse-cobol-goto-target", languages = ELanguage.COBOL, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class CobolGotoTargetCheck extends CheckImplementationBase {

	/**
	 * A GO TO targeting a paragraph of another section, or a name not defined as a paragraph, is
	 * not reported.
	 */
	@Override
	public void execute() throws CheckException {
		List<IToken> tokens = context.getTokens(ECodeViewOption.FILTERED);
		// The search only finds GO TO when it is directly followed by a single identifier.
		List<Integer> gotoIndices = TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0,
				new ETokenType[] { ETokenType.GO, ETokenType.TO, ETokenType.IDENTIFIER } );
		// Returning early skips both entity searches in files that have no GO TO.
		if (gotoIndices.isEmpty()) {
			return;
		}
		// Paragraph and section start indices must refer to the same filtered token list as the GO
		// TO indices for the comparisons to work.
		PairList<Integer, String> paragraphs = getParagraphs(context.getRootEntity(ECodeViewOption.FILTERED));
		List<Integer> sectionIndices = getSectionIndices(context.getRootEntity(ECodeViewOption.FILTERED));

		for (int gotoIndex : gotoIndices) {
			// The label is lowercased, but paragraph names are not. A paragraph whose name
			// contains uppercase letters is therefore never treated as a match.
			String gotoLabelName = tokens.get(gotoIndex + 2).getText().toLowerCase();
			OptionalInt nextSectionStartIndex = getNextSectionIndex(gotoIndex, sectionIndices);
			OptionalInt previousSectionStartIndex = getPreviousSectionIndex(gotoIndex, sectionIndices);
			// When no section exists before or after the GO TO, the MIN_VALUE and MAX_VALUE bounds
			// reach to the start or end of the file. For example, with sections at 10 and 50 and a
			// GO TO at 30, only paragraphs starting between 11 and 49 count.
			PairList<Integer, String> paragraphsInSection = getEntriesBetween(previousSectionStartIndex.orElse(Integer.MIN_VALUE),
					nextSectionStartIndex.orElse(Integer.MAX_VALUE), paragraphs);
			// A section without paragraphs has no last paragraph, so no finding is possible.
			if (paragraphsInSection.isEmpty()) {
				continue;
			}
			// This is the last paragraph in the order the select query returned them.
			String lastParagraphLabel = paragraphsInSection.getSecondList().getLast();
			if (paragraphsInSection.extractSecondList().contains(gotoLabelName)
					&& !lastParagraphLabel.equals(gotoLabelName)) {
				// The location covers the three tokens GO, TO and the label.
				buildFinding("GO TO does not target last paragraph \"" + MarkupUtils.escapeMarkdownRelevantSymbols(lastParagraphLabel) + "\" of current section",
						buildLocation().betweenTokens(tokens.get(gotoIndex), tokens.get(gotoIndex + 2))).createAndStore();
			}
		}
	}

	/** Generates a pairlist of those entries of {@link PairList paragraphs} with their
	 * first argument lying strictly between {@code previousSectionStartIndex} and
	 * {@code nextSectionStartIndex}.
	 */
	private static PairList<Integer, String> getEntriesBetween(int previousSectionStartIndex, int nextSectionStartIndex,
			PairList<Integer, String> paragraphs) {
		// Both bounds are exclusive.
		return paragraphs.stream()
				.filter(pair -> previousSectionStartIndex < pair.getFirst() && pair.getFirst() < nextSectionStartIndex)
				.collect(PairList.toPairList());
	}

	/** Finds the smallest integer in {@code sectionIndices} greater than the provided {@code index}. If there is
	 * none, an empty {@link OptionalInt} is returned.
	 */
	private static OptionalInt getNextSectionIndex(int index, List<Integer> sectionIndices) {
		return sectionIndices.stream().mapToInt(Integer::intValue).filter(i -> i > index).min();
	}

	/** Finds the greatest integer in {@code sectionIndices} smaller than the provided {@code index}. If there is
	 * none, an empty {@link OptionalInt} is returned.
	 */
	private static OptionalInt getPreviousSectionIndex(int index, List<Integer> sectionIndices) {
		return sectionIndices.stream().mapToInt(Integer::intValue).filter(i -> i < index).max();
	}

	/**
	 * Generates a list of the start token indices of all shallow parser elements of
	 * type "section".
	 */
	private List<Integer> getSectionIndices(ShallowEntity rootEntity) throws CheckException {
		// Sections are represented as METHOD entities with subtype "section".
		List<ShallowEntity> sectionEntities = select(rootEntity,
				"//*[type('" + EShallowEntityType.METHOD + "') and subtype('section')]");

		return CollectionUtils.map(sectionEntities, ShallowEntity::getStartTokenIndex);
	}

	/**
	 * Generates a pairlist matching for the start token indices of all shallow
	 * parser elements of type "paragraph". The first arg is the start token index,
	 * the second the name (the string after the paragraph declaration).
	 */
	private PairList<Integer, String> getParagraphs(ShallowEntity rootEntity) throws CheckException {
		PairList<Integer, String> paragraphIndices = new PairList<>();
		List<ShallowEntity> paragraphEntities = select(rootEntity,
				"//*[type('" + EShallowEntityType.STATEMENT + "') and subtype('paragraph')]");
		for (ShallowEntity paragraph : paragraphEntities) {
			// If two paragraphs share a name, both entries are kept.
			paragraphIndices.add(paragraph.getStartTokenIndex(), paragraph.getName());
		}
		return paragraphIndices;
	}
}
