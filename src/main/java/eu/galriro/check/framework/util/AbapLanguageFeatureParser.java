package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.TypedVariable;
import eu.galriro.check.framework.typetracker.abap.AbapTypeInfoExtractor;
import eu.galriro.check.framework.util.abap.AbapMethodCallRecognizer;
import eu.galriro.check.framework.util.abap.FunctionCallInfo;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

/** Language feature parser for ABAP. */
public class AbapLanguageFeatureParser extends LanguageFeatureParser {

	/** Subtype of the meta entities created for INCLUDE statements. */
	private static final String INCLUDE_SUBTYPE = "include";

	/** Words following INCLUDE in structure includes ("INCLUDE TYPE", "INCLUDE STRUCTURE"). */
	private static final Set<String> STRUCTURE_INCLUDE_WORDS = Set.of("type", "structure");

	/** Subtype of the method entities declaring a method (METHODS, CLASS-METHODS). */
	private static final String METHOD_DECLARATION_SUBTYPE = "method declaration";

	/** Subtype of the type entities holding a class definition. */
	private static final String CLASS_DEFINITION_SUBTYPE = "class definition";

	/** Constructor. */
	AbapLanguageFeatureParser() {
		super(ELanguage.ABAP, Set.of("cx_root", "cx_static_check", "cx_dynamic_check", "cx_no_check"));
	}

	/** Exception class names are compared case-insensitively, as ABAP is case-insensitive. */
	@Override
	protected String normalizeExceptionClassName(String exceptionClassName) {
		return normalizeVariable(exceptionClassName);
	}

	/**
	 * Normalizes an ABAP variable name for comparison: ABAP names are case-insensitive, and the
	 * escape characters "!" (for names that are keywords) and "@" (for host variables) are not part
	 * of the name.
	 */
	public String normalizeVariable(String variableName) {
		return StringUtils.stripStart(variableName, "!@").toLowerCase(Locale.ROOT);
	}

	/**
	 * Returns whether the token may be an identifier. In ABAP, most keywords may also be used as
	 * names, so keywords count as well.
	 */
	public boolean isPossiblyIdentifier(IToken token) {
		return token.getType() == ETokenType.IDENTIFIER
				|| token.getType().getTokenClass() == ETokenType.ETokenClass.KEYWORD;
	}

	/**
	 * Returns the class definition entity among the given root entities (and their descendants)
	 * that belongs to the given class implementation entity, or null if there is none.
	 */
	public @Nullable ShallowEntity getClassDeclaration(List<ShallowEntity> rootEntities,
			ShallowEntity classImplementation) {
		String name = classImplementation.getName();
		if (name == null) {
			return null;
		}
		return ShallowEntityTraversalUtils.listEntitiesOfType(rootEntities, EShallowEntityType.TYPE).stream()
				.filter(entity -> CLASS_DEFINITION_SUBTYPE.equals(entity.getSubtype())
						&& name.equalsIgnoreCase(entity.getName()))
				.findFirst().orElse(null);
	}

	/**
	 * Returns whether the entity is an INCLUDE statement that includes a program (as opposed to an
	 * "INCLUDE TYPE" or "INCLUDE STRUCTURE" in a structure definition).
	 */
	public boolean isProgramInclude(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		return entity.getType() == EShallowEntityType.META && INCLUDE_SUBTYPE.equals(entity.getSubtype())
				&& tokens.size() > 1 && !STRUCTURE_INCLUDE_WORDS.contains(normalizeVariable(tokens.get(1).getText()));
	}

	/**
	 * Returns the tokens of the declaration (METHODS or CLASS-METHODS statement) of the given
	 * method implementation, searched in the definition of the class implementing the method, or
	 * null if there is no such declaration.
	 */
	public @Nullable List<IToken> getDeclarationTokensForMethod(List<ShallowEntity> rootEntities,
			ShallowEntity methodImplementation) {
		ShallowEntity classImplementation = methodImplementation.getParent();
		String methodName = methodImplementation.getName();
		if (classImplementation == null || methodName == null) {
			return null;
		}
		ShallowEntity classDefinition = getClassDeclaration(rootEntities, classImplementation);
		if (classDefinition == null) {
			return null;
		}
		return ShallowEntityTraversalUtils.listEntitiesOfType(classDefinition.getChildren(), EShallowEntityType.METHOD)
				.stream().filter(method -> METHOD_DECLARATION_SUBTYPE.equals(method.getSubtype())
						&& methodName.equalsIgnoreCase(method.getName()))
				.findFirst().map(method -> (List<IToken>) method.ownStartTokens()).orElse(null);
	}

	/**
	 * Returns the parameters declared by the given tokens of the declaration of the method (or of
	 * the header of a form or function module), with the method entity as declaring entity.
	 * Parameter names are normalized (see {@link #normalizeVariable(String)}); the first modifier of
	 * a parameter is its section keyword (e.g. IMPORTING, EXPORTING, RETURNING, USING), followed by
	 * VALUE or REFERENCE and OPTIONAL or DEFAULT where written.
	 */
	public List<TypedVariable> getTypeInfoForMethodParameters(ShallowEntity method, List<IToken> declarationTokens) {
		return AbapTypeInfoExtractor.extractParameters(method, declarationTokens);
	}

	/**
	 * Returns the information about the function module call ("CALL FUNCTION ...") of the entity,
	 * or an empty optional if the entity is no such call.
	 */
	public Optional<FunctionCallInfo> getFunctionCallInfo(ShallowEntity entity) {
		return AbapMethodCallRecognizer.parseFunctionCall(entity.includedTokens());
	}
}
