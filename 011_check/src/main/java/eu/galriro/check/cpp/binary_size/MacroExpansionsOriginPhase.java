/*
 * Builds one record per C or C++ macro expansion in the current file, holding where the macro was
 * defined, its name, the expanding file, the number of replacement tokens and a rough operation
 * count. extract walks the context's preprocessor expansions and drops the ones
 * needToIgnoreMacroExpansion rejects; that filter reads the filtered tokens, the preprocessed
 * tokens and the shallow syntax tree. Each kept record is wrapped in an extractable value whose
 * value is the definition path and whose uniform path is the expanding file.
 * MacroExpansionsFrequencyCheck reads these results through the inverted phase result, passing its
 * own uniform path.
 */
package eu.galriro.check.cpp.binary_size;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.phase.ITokenElementContext;
import eu.galriro.check.framework.preprocessor.c.CPreprocessingUtils;
import eu.galriro.check.framework.preprocessor.c.PreprocessorMacroExpansionTokenReplacement;
import eu.galriro.check.framework.preprocessor.c.PreprocessorTokenReplacement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.cpp.BinarySizeCheckUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Extracts information about macro expansions. */
public class MacroExpansionsOriginPhase implements
		IGlobalExtractionPhase<MacroExpansionsOriginPhase.MacroExpansionOriginAndSizeExtractable,
				MacroExpansionOriginAndSize> {

	@Override
	public List<MacroExpansionOriginAndSizeExtractable> extract(ITokenElementContext context)
			throws CheckException {
		List<MacroExpansionOriginAndSizeExtractable> result = new ArrayList<>();
		List<PreprocessorTokenReplacement> expansions = context.getPreprocessorExpansions();
		for (PreprocessorTokenReplacement expansion : expansions) {
			// Only macro expansions carry a definition path and line, so other replacement kinds
			// are skipped.
			if (!(expansion instanceof PreprocessorMacroExpansionTokenReplacement)) {
				continue;
			}

			PreprocessorMacroExpansionTokenReplacement macroExpansionTokenReplacement = (PreprocessorMacroExpansionTokenReplacement) expansion;

			if(needToIgnoreMacroExpansion(macroExpansionTokenReplacement, context)) {
				continue;
			}

			int macroDefinitionLineNumber = macroExpansionTokenReplacement.macroDefinitionLineNumber;
			List<IToken> fileTokens = context.getTokens(ECodeViewOption.FILTERED);
			// originalTokensStartIndex indexes the filtered, unpreprocessed token list, so this
			// token is the macro name as written at the use site.
			IToken firstReplacedToken = fileTokens.get(expansion.originalTokensStartIndex);
			String macroName = firstReplacedToken.getText();
			// This is the size after expansion, which the check averages per definition. For
			// example, a macro whose body expands to `foo(a + b) * 2` gives 8 tokens.
			int expansionTokenSize = macroExpansionTokenReplacement.getReplacementTokens().size();
			// For the body `foo(a + b) * 2` the count is 3: the call parenthesis after `foo`, the
			// PLUS and the MULT.
			int operationsCount = countOperationsInExpansion(expansion);
			String macroDefinitionUniformPath = macroExpansionTokenReplacement.macroDefinitionUniformPath;

			// A macro expanded three times in this file yields three separate records, which the
			// check later groups by definition line.
			result.add(new MacroExpansionOriginAndSizeExtractable(
					new MacroExpansionOriginAndSize(macroDefinitionUniformPath, macroDefinitionLineNumber, macroName,
							context.getUniformPath(), expansionTokenSize, operationsCount)));
		}
		return result;
	}

	/** Counts the number of operations in the given expansion. */
	private static int countOperationsInExpansion(PreprocessorTokenReplacement expansion) {

		UnmodifiableList<IToken> expansionTokens = expansion.getReplacementTokens();
		int operationsCount = 0;

		for (int i = 0; i < expansionTokens.size(); i++) {
			switch (expansionTokens.get(i).getType()) {

			// Expansion `foo()`
			case LPAREN:
				// A parenthesis counts as a call only after an identifier, so `(a) + b` counts
				// just the PLUS, while `f(a)` counts once.
				if (i > 0 && expansionTokens.get(i - 1).getType() == ETokenType.IDENTIFIER) {
					++operationsCount;
				}
				break;

			case EQ:
			case ANDAND:
			case OROR:
			case PLUSPLUS:
			case MINUSMINUS:
			case PLUS:
			case MINUS:
			case MULT:
			case DIV:
			case AND:
			case OR:
			case XOR:
			case MOD:
			case LSHIFT:
			case EQEQ:
			case GT:
			case LT:
			case NOT:
			case LTEQ:
			case GTEQ:
			case NOTEQ:
			case COMP:
			case QUESTION:
			case PLUSEQ:
			case MINUSEQ:
			case MULTEQ:
			case DIVEQ:
			case ANDEQ:
			case OREQ:
			case XOREQ:
			case MODEQ:
			case LSHIFTEQ:
			case RSHIFTEQ:
				operationsCount++;
				break;

			default:
				break;
			}
		}
		return operationsCount;
	}

	/**
	 * Macro expansions are ignored if they consist of one or zero replacement tokens, if the macro definition path
	 * starts with '/', if the expansion initializes a `struct/class/enum` field, or if the expansion contains only
	 * literals and operators.
	 */
	private static boolean needToIgnoreMacroExpansion(
		PreprocessorMacroExpansionTokenReplacement macroExpansionTokenReplacement,
		ITokenElementContext context) throws CheckException {

		int expansionTokenSize = macroExpansionTokenReplacement.getReplacementTokens().size();
		// Empty and single-token expansions are rejected first, before the costlier token and
		// syntax-tree lookups below.
		if (expansionTokenSize == 0) {
			return true;
		}
		if (expansionTokenSize == 1) {
			return true;
		}
		String macroDefinitionUniformPath = macroExpansionTokenReplacement.macroDefinitionUniformPath;
		if (macroDefinitionUniformPath.startsWith("/")) {
			return true;
		}

		// This runs before the literal test because it needs the preprocessed tokens and the
		// syntax tree of the whole file.
		if (expansionInitializesClassStructEnumField(macroExpansionTokenReplacement, context)) {
			return true;
		}

		if (expansionContainsOnlyLiteralsAndOperators(macroExpansionTokenReplacement)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true if the expansion contains only literals and operators or supported types.
	 */
	private static boolean expansionContainsOnlyLiteralsAndOperators(
		PreprocessorMacroExpansionTokenReplacement macroExpansionTokenReplacement) {
		// The replacement list has at least two tokens here, so allMatch never runs on an empty
		// stream. For example, `1 + 2` is all literals and operators and is ignored, while `x + 1`
		// is kept unless BinarySizeCheckUtils accepts `x` as a supported type.
		return macroExpansionTokenReplacement.getReplacementTokens().stream().allMatch(token -> {
			switch (token.getType().getTokenClass()) {
			case OPERATOR:
			case LITERAL:
			case COMMENT:
			case WHITESPACE:
			case DELIMITER:
				return true;
			case SPECIAL:
			case KEYWORD:
			case IDENTIFIER:
				return BinarySizeCheckUtils.isSupportedType(token.getText());
			default:
				// Any token class not listed above falls through to false and keeps the expansion.
				break;
			}
			return false;
		});
	}

	/**
	 * Returns true only when the token just before the macro name in the preprocessed stream is
	 * '='. It also needs one of two shapes: the containing entity is a global variable directly
	 * preceded by a struct type entity, or the containing entity's parent has the subtype enum or
	 * class.
	 */
	private static boolean expansionInitializesClassStructEnumField(
		PreprocessorMacroExpansionTokenReplacement macroExpansionTokenReplacement,
		ITokenElementContext context) throws CheckException {
		// Look up the macro name token from the filtered tokens in the preprocessed tokens by its offset
		int firstReplacedTokenIndex = macroExpansionTokenReplacement.originalTokensStartIndex;
		IToken unpreprocessedMacroNameToken = context.getTokens(ECodeViewOption.FILTERED).get(firstReplacedTokenIndex);
		List<IToken> preprocessedTokens = context.getTokens(ECodeViewOption.FILTERED_PREPROCESSED);
		// The filtered and preprocessed lists differ in length after expansion, so the macro name
		// is matched by character offset rather than by index.
		int indexInPreprocessedTokens = TokenStreamUtils.indexOfByOffset(preprocessedTokens,
			unpreprocessedMacroNameToken.getOffset());
		// Any result below 1 is rejected, which covers a token at index 0 with nothing before it
		// as well as any negative not-found result.
		if (indexInPreprocessedTokens < 1
			|| preprocessedTokens.get(indexInPreprocessedTokens - 1).getType() != ETokenType.EQ) {
			return false;
		}

		IToken firstTokenOfExpansion = preprocessedTokens.get(indexInPreprocessedTokens);
		Optional<ShallowEntity> containingShallowEntity = ShallowEntityTraversalUtils.findContainingEntityDepthFirst(
			firstTokenOfExpansion,
			context.getAbstractSyntaxTree(ECodeViewOption.FILTERED_PREPROCESSED));
		if (containingShallowEntity.isEmpty()) {
			return false;
		}

		// Test whether the containing shallow entity is a global variable of type struct: We can detect this by
		// checking the containing shallow entity to be a global variable attribute and having the previous sibling
		// to be of type TYPE with subtype struct
		if (containingShallowEntity.get().getType() == EShallowEntityType.ATTRIBUTE
			&& Objects.equals(containingShallowEntity.get().getSubtype(), "global variable")) {

			// The struct test needs an entity immediately before the variable, so a missing
			// sibling just falls through to the enum and class test.
			ShallowEntity previousSibling = ShallowEntityTraversalUtils.getPreviousEntity(containingShallowEntity.get());
			if (previousSibling != null && previousSibling.getType() == EShallowEntityType.TYPE
				&& Objects.equals(previousSibling.getSubtype(), "struct")) {
				return true;
			}
		}

		// Also, detect initializations directly inside enums and classes
		ShallowEntity parentEntity = containingShallowEntity.get().getParent();
		// Without a parent entity the enum and class test cannot apply, so the expansion is kept.
		if (parentEntity == null) {
			return false;
		}
		return Objects.equals(parentEntity.getSubtype(), "enum")
			|| Objects.equals(parentEntity.getSubtype(), "class");
	}

	@Override
	public MacroExpansionOriginAndSizeExtractable createValue(String uniformPath,
			String value, MacroExpansionOriginAndSize additionalInformation) {
		// The uniformPath and value arguments are not used; the whole record is rebuilt from
		// additionalInformation.
		return new MacroExpansionOriginAndSizeExtractable(additionalInformation);
	}

	@Override
	public boolean needsAccessByValue() {
		// Returning true lets results be looked up by their value, the definition path, which the
		// check relies on.
		return true;
	}

	@Override
	public EnumSet<ELanguage> getLanguages() {
		return CPreprocessingUtils.C_PREPROCESSOR_LANGUAGES;
	}

	@Override
	public EnumSet<ECheckParameter> getRequiredContextParameters() {
		// The preprocessor expansions feed extract, and the syntax tree feeds the struct, enum and
		// class initialization test.
		return EnumSet.of(ECheckParameter.PREPROCESSOR_EXPANSIONS, ECheckParameter.ABSTRACT_SYNTAX_TREE);
	}

	/**
	 * Extracted value holding the information about a single macro expansion.
	 */
	@IndexValueClass
	public static class MacroExpansionOriginAndSizeExtractable
			implements IExtractedValue<MacroExpansionOriginAndSize> {

		/**
		 * The single record returned as additional information; both path accessors below read
		 * from it.
		 */
		private final MacroExpansionOriginAndSize info;

		public MacroExpansionOriginAndSizeExtractable(MacroExpansionOriginAndSize info) {
			this.info = info;
		}

		@Override
		public MacroExpansionOriginAndSize getAdditionalInformation() {
			return info;
		}

		/** The uniform path of the expansion location. */
		public String getUniformPath() {
			// The file containing the expansion, as opposed to the file defining the macro.
			return info.expansionLocationUniformPath();
		}

		/** The uniform path of the macro definition. */
		public String getValue() {
			// Used as the lookup value, so results can be found by the file that defines the
			// macro.
			return info.macroDefinitionUniformPath();
		}
	}
}
