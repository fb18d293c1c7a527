/*
 * Collects, per file, the names of function and variable declarations that can be seen from other
 * files, so that checks can look them up by name. extract gathers three groups from the filtered
 * preprocessed tree: top-level declarations, declarations inside extern "C" blocks, and `extern`
 * local variables inside function bodies. Each becomes a GlobalDeclaration that carries the file
 * path, the declared name, and a TextRegionLocationWithSignatureDetails holding the source region
 * and a serializable signature. isExternal is shared with the checks in this package to decide
 * whether an entity is an external declaration.
 */
package eu.galriro.check.cpp.misra;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.phase.ITokenElementContext;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.LanguageGroups;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

public class CppGlobalDeclarationsExtractorPhase
		implements IGlobalExtractionPhase<CppGlobalDeclarationsExtractorPhase.GlobalDeclaration, CppGlobalDeclarationsExtractorPhase.TextRegionLocationWithSignatureDetails> {

	/**
	 * Selects direct children that are function declarations, function pointer declarations or
	 * variables; function definitions are not selected.
	 */
	private static final String TOP_LEVEL_ENTITIES_XPATH = "./METHOD[subtype('function declaration')|subtype('function pointer declaration')]|./ATTRIBUTE";

	@Override
	public List<GlobalDeclaration> extract(ITokenElementContext fileContext) throws CheckException {
		List<GlobalDeclaration> globalDeclarations = new ArrayList<>();
		String uniformPath = fileContext.getUniformPath();
		// Every extractor reads this same filtered preprocessed view, which is also the one the
		// checks use.
		ShallowEntity rootEntity = fileContext.getRootEntity(ECodeViewOption.FILTERED_PREPROCESSED);

		globalDeclarations.addAll(extractGlobalDeclarations(uniformPath, rootEntity));

		globalDeclarations.addAll(extractExternCDeclarations(uniformPath, rootEntity));

		globalDeclarations.addAll(extractFunctionLevelExternDeclarations(uniformPath, rootEntity));

		// Entries are not deduplicated, so a name declared twice in a file yields two entries.
		return globalDeclarations;
	}

	private static List<GlobalDeclaration> extractGlobalDeclarations(String uniformPath, ShallowEntity rootEntity)
			throws CheckException {
		// An entity that the parser reports as internally linked is kept only if isExternal holds.
		// A `static void f();` prototype therefore fails both tests and is dropped.
		return CollectionUtils.filterAndMap(
				CheckImplementationBase.select(rootEntity, TOP_LEVEL_ENTITIES_XPATH),
				// "macro remainders" are implicit definitions, thus not declarations.
				selected -> !isLikelyMacroRemainder(selected) && (!LanguageFeatureParser.CPP.entityHasInternalLinkage(selected) || isExternal(selected)),
				selected -> new GlobalDeclaration(uniformPath, selected.getName(),
						new TextRegionLocationWithSignatureDetails(uniformPath, selected, isExternal(selected))));
	}

	/**
	 * True when every own start token is an identifier, as in a bare `FOO BAR`; also true for an
	 * entity with no start tokens.
	 */
	private static boolean isLikelyMacroRemainder(ShallowEntity entity) {
		for (IToken token : entity.ownStartTokens()) {
			if (token.getType() != ETokenType.IDENTIFIER) {
				return false;
			}
		}
		return true;
	}

	private static List<GlobalDeclaration> extractExternCDeclarations(String uniformPath, ShallowEntity rootEntity)
			throws CheckException {
		// Declarations inside extern "C" blocks are taken without the macro-remainder and linkage
		// filter used for top-level ones.
		List<ShallowEntity> externCBlockEntities = CheckImplementationBase.select(rootEntity,
				"/META[subtype('extern C block')]");
		List<ShallowEntity> allDeclarationsInExternCBlocks = new ArrayList<>();

		for (ShallowEntity externCBlockEntity : externCBlockEntities) {
			allDeclarationsInExternCBlocks
				.addAll(CheckImplementationBase.select(externCBlockEntity, TOP_LEVEL_ENTITIES_XPATH));
		}

		return CollectionUtils.map(allDeclarationsInExternCBlocks, selected -> new GlobalDeclaration(uniformPath,
				selected.getName(),
				new TextRegionLocationWithSignatureDetails(uniformPath, selected, isExternal(selected))));
	}

	private static Collection<? extends GlobalDeclaration> extractFunctionLevelExternDeclarations(String uniformPath, ShallowEntity rootEntity)
			throws CheckException {
		// The descendant search finds local variables at any nesting depth inside function bodies.
		List<ShallowEntity> functionLevelLocalVariables = CheckImplementationBase.select(rootEntity,
				".//STATEMENT[subtype('local variable')]");

		// Only block-scope declarations that contain `extern`, such as `extern int counter;`
		// inside a function, are kept, and their external flag is fixed to true.
		return CollectionUtils.filterAndMap(functionLevelLocalVariables,
				selected -> isExternal(selected) && !LanguageFeatureParser.CPP.entityHasInternalLinkage(selected),
				selected -> new GlobalDeclaration(uniformPath, selected.getName(),
						/* is always external */new TextRegionLocationWithSignatureDetails(uniformPath, selected,
								true)));
	}

	/**
	 * Function prototypes count as external unless `static` or `inline` appears (`int f();` gives
	 * true, `inline int f();` gives false). Every other entity, including function definitions and
	 * variables, needs an explicit `extern` among its start tokens (`int x;` gives false).
	 */
	public static boolean isExternal(ShallowEntity entity) {
		if ("function declaration".equals(entity.getSubtype())) {
			// C/C++ standard mandates functions to be (implicitly) extern by default
			EnumSet<ETokenType> targetTokenTypes = EnumSet.of(ETokenType.STATIC, ETokenType.INLINE);
			return !TokenStreamUtils.containsAny(entity.ownStartTokens(), targetTokenTypes);
		} else {
			return TokenStreamUtils.contains(entity.ownStartTokens(), ETokenType.EXTERN);
		}
	}

	@Override
	public EnumSet<ELanguage> getLanguages() {
		return LanguageGroups.C_CPP_AND_MS_CLI;
	}

	@Override
	public EnumSet<ECheckParameter> getRequiredContextParameters() {
		return EnumSet.of(ECheckParameter.ABSTRACT_SYNTAX_TREE);
	}

	/**
	 * Reassembles a GlobalDeclaration from its three stored parts through the private constructor.
	 */
	@Override
	public GlobalDeclaration createValue(String uniformPath, String value,
			TextRegionLocationWithSignatureDetails additionalInformation) {
		return new GlobalDeclaration(uniformPath, value, additionalInformation);
	}

	@Override
	public boolean needsAccessByValue() {
		return true;
	}

	/**
	 * getValue returns the declared name, which serves as the lookup key; the external flag and
	 * the offsets are read from the attached details.
	 */
	@IndexValueClass
	public static class GlobalDeclaration implements IExtractedValue<TextRegionLocationWithSignatureDetails> {

		private final String uniformPath;
		private final String declaredObjectName;
		private final TextRegionLocationWithSignatureDetails locationAndExternal;

		private GlobalDeclaration(String uniformPath, String declaredObjectName,
				TextRegionLocationWithSignatureDetails locationAndExternal) {
			this.uniformPath = uniformPath;
			this.declaredObjectName = declaredObjectName;
			this.locationAndExternal = locationAndExternal;
		}

		public String getUniformPath() {
			return uniformPath;
		}

		@Override
		public String getValue() {
			return declaredObjectName;
		}

		/**
		 * Reflects the flag fixed at extraction: isExternal for the first two groups, and always
		 * true for function-level externs.
		 */
		public boolean isExternal() {
			return locationAndExternal.signature.isExternalDeclaration();
		}

		@Override
		public TextRegionLocationWithSignatureDetails getAdditionalInformation() {
			return locationAndExternal;
		}
		
		public int getStartOffset() {
			return locationAndExternal.getLocation().getRawStartOffset();
		}
		
		public int getEndOffset() {
			return locationAndExternal.getLocation().getRawEndOffset();
		}

	}

	/**
	 * Pairs the entity's whole source region, as offsets and lines, with its signature; both are
	 * set once in the constructor.
	 */
	@IndexValueClass
	public static class TextRegionLocationWithSignatureDetails implements Serializable {

		private static final long serialVersionUID = 1L;
		
		private final TextRegionLocation location;
		private final DeclarationSignature signature;

		private TextRegionLocationWithSignatureDetails(String uniformPath, ShallowEntity entity,
				boolean external) {
			this.location = new TextRegionLocation(uniformPath, entity.getStartOffset(),
					entity.getEndOffset(), entity.getStartLine(), entity.getEndLine());

			this.signature = extractSignature(entity, external);
		}

		private DeclarationSignature extractSignature(ShallowEntity entity, boolean external) {
			EShallowEntityType type = entity.getType();

			// Only methods get parameter and return types; variables store nulls for both, so code
			// that compares signatures must allow null.
			if (entity.getType() == EShallowEntityType.METHOD) {
				// Parameter types the parser could not determine become null entries in their
				// place, which keeps positions aligned: [int, empty] becomes [int, null].
				List<String> paramTypes = changeOptionalEmptyToNull(LanguageFeatureParser.CPP.getParameterTypeNames(entity));
				String returnType = LanguageFeatureParser.CPP.getReturnType(entity);
				return new DeclarationSignature(external, type, paramTypes, returnType);
			} else {
				return new DeclarationSignature(external, type, null, null);
			}
		}

		/**
		 * Redirection for changing {@link Optional#empty()} to {@code null} because {@link Optional} is
		 * not serializable, but these values are serialized.
		 */
		private static List<String> changeOptionalEmptyToNull(List<Optional<String>> parameterTypeNames) {
			List<String> result = new ArrayList<>(parameterTypeNames.size());

			for (Optional<String> item : parameterTypeNames) {
				if (item.isEmpty()) {
					result.add(null);
				} else {
					result.add(item.get());
				}
			}

			return result;
		}

		public TextRegionLocation getLocation() {
			return location;
		}

		public DeclarationSignature getSignature() {
			return signature;
		}
	}

	/**
	 * As a record, it compares equal by all four components; paramTypes may itself be null or hold
	 * null entries.
	 */
	@IndexValueClass
	public static record DeclarationSignature(boolean isExternalDeclaration, EShallowEntityType entityType,
			@Nullable List<@Nullable String> paramTypes, @Nullable String returnType)
			implements Serializable {
	}

}
