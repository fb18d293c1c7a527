package eu.galriro.check.general;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.ITypeInfoExtractor;
import eu.galriro.check.framework.typetracker.TypeInfoExtractorFactory;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.solmerio.lib.commons.string.StringUtils;

/** Reports empty blocks. */
@Check(id = EmptyBlockCheck.CHECK_ID, languages = { ELanguage.JAVA, ELanguage.CPP, ELanguage.CPP_MS_CLI,
		ELanguage.C, ELanguage.CS, ELanguage.JAVASCRIPT })
public class EmptyBlockCheck extends EmptyBlockCheckBase {

	/** ID for this check. */
	public static final String CHECK_ID = "cqse-empty-block";

	/** Name for option to allow empty methods. */
	public static final String ALLOW_EMPTY_METHODS_OPTION_NAME = "Empty blocks: allow empty methods";
	/** Name for option to allow empty types. */
	public static final String ALLOW_EMPTY_TYPES_OPTION_NAME = "Empty blocks: allow empty types";
	/** Name for option to allow empty constructors. */
	public static final String ALLOW_EMPTY_CONSTRUCTORS_OPTION_NAME = "Empty blocks: allow empty constructors";
	/** Name for utility class naming pattern option */
	public static final String UTILITY_CLASS_NAMING_PATTERN_OPTION_NAME = "Empty blocks: utility class naming pattern (Java)";

	/** Subtypes that are also reported by {@link EmptyCatchBlockCheck} or {@link EmptyTryFinallyBlockCheck}. */
	private static final Set<String> EXCEPTION_HANDLING_SUBTYPES = new HashSet<>();
	static {
		// The union covers "catch", "try" and "finally"; statements with these subtypes are left
		// to the two dedicated checks so each empty block is reported once.
		EXCEPTION_HANDLING_SUBTYPES.addAll(EmptyCatchBlockCheck.BLOCK_TYPES);
		EXCEPTION_HANDLING_SUBTYPES.addAll(EmptyTryFinallyBlockCheck.BLOCK_TYPES);
	}

	/** Allow empty methods. */
	@CheckOption(name = ALLOW_EMPTY_METHODS_OPTION_NAME, description = "If this option is enabled, empty methods are still allowed even if they technically are empty blocks.")
	private boolean allowEmptyMethods = false;

	/** Allow empty types. */
	@CheckOption(name = ALLOW_EMPTY_TYPES_OPTION_NAME, description = "If this option is enabled, empty types are still allowed even if they technically are empty blocks.")
	private boolean allowEmptyTypes = false;

	/** Allow empty constructors. */
	@CheckOption(name = ALLOW_EMPTY_CONSTRUCTORS_OPTION_NAME, description = "If this option is enabled, empty constructors are still allowed even if they technically are empty blocks.")
	private boolean allowEmptyConstructors = false;

	/** Utility class naming pattern */
	@CheckOption(name = UTILITY_CLASS_NAMING_PATTERN_OPTION_NAME, description = "Private empty constructors in final utility classes are ignored if they follow the specified pattern.")
	private String utilityClassNamingPattern = ".*(Util|Utils|Utility|Utilities|Constants|Consts|Const|Constant)";

	/** Pre compiled utility holder class naming pattern */
	private Pattern compiledUtilityClassNamingPattern;

	@Override
	public void initialize() {
		// Compiled once per check run rather than per constructor; an invalid pattern option fails
		// here, before any entity is examined.
		compiledUtilityClassNamingPattern = Pattern.compile(utilityClassNamingPattern);
	}

	@Override
	protected boolean shouldReport(List<IToken> fileTokens, ShallowEntity entity) {
		switch (entity.getType()) {
		case METHOD:
			// Constructors are handled first so that allowEmptyMethods has no effect on them; only
			// allowEmptyConstructors and the exemptions below apply.
			if (entity.getSubtype().equals("constructor")) {
				return !allowEmptyConstructors && isRelevantEmptyConstructor(fileTokens, entity);
			}
			return !allowEmptyMethods
					&& !isAbstractJavaScript(fileTokens, entity)
					&& !isCppVirtualDestructor(fileTokens, entity);
		case TYPE:
			// Annotation types and records are exempt because an empty body is their normal form.
			return !allowEmptyTypes && !isJavaAnnotation(entity) && !isJavaRecord(entity);
		case STATEMENT:
			// Since the two checks for empty exception handling blocks report the same location, we only report this
			// issue in one place
			return !EXCEPTION_HANDLING_SUBTYPES.contains(entity.getSubtype());
		// Module and other entity types are always eligible; the base class still decides whether
		// they actually end with an empty block.
		default:
			return true;
		}
	}

	/** Whether the given empty constructor is relevant for reporting. */
	private boolean isRelevantEmptyConstructor(List<IToken> fileTokens, ShallowEntity entity) {
		// A constructor is reported only when none of the language-specific exemptions apply; each
		// helper returns false outside its own language.
		return !isCSBaseConstructor(entity)
				&& !isCSDefaultConstructorWithReducedVisibility(fileTokens, entity)
				&& !isJavaUtilityClassConstructor(fileTokens, entity)
				&& !isJavaJpaClassConstructor(fileTokens, entity)
				&& !isCppConstructorWithInitializationList(entity)
				&& !isTypeScriptConstructorWithFieldInitializer(entity);
	}

	/** Java records are always final */
	private static boolean isJavaRecord(ShallowEntity typeEntity) {
		return isLanguage(typeEntity, ELanguage.JAVA) && "record".equals(typeEntity.getSubtype());
	}

	private static boolean isCSBaseConstructor(ShallowEntity entity) {
		if (!isLanguage(entity, ELanguage.CS) || !"constructor".equals(entity.getSubtype())) {
			return false;
		}
		// Only the constructor's own start tokens are searched, so a "base" token is found in the
		// header and never inside the body.
		return TokenStreamUtils.contains(entity.ownStartTokens(), ETokenType.BASE);
	}

	/**
	 * Does the given entity represent a default constructor with reduced visibility.
	 *
	 * We do not report these constructors as empty constructors because they are considered to be intentional. The only
	 * exception is when the type info extractor finds type information for the constructor.
	 */
	private static boolean isCSDefaultConstructorWithReducedVisibility(List<IToken> fileTokens, ShallowEntity entity) {
		if (!isLanguage(entity, ELanguage.CS) || !"constructor".equals(entity.getSubtype())) {
			return false;
		}

		// A constructor is only considered to have a reduced visibility when no other constructor exists
		if (entity.getName() != null
				&& entity.getParent().getChildren().stream().filter(e -> entity.getName().equals(e.getName()))
						.count() > 1) {
			return false;
		}

		// When the extractor yields any type information for the constructor, it is treated as
		// meaningful and reported.
		ITypeInfoExtractor typeInfoExtractor = TypeInfoExtractorFactory.getTypeInfoExtractor(ELanguage.CS, null);
		if (typeInfoExtractor != null && typeInfoExtractor.extract(entity).size() > 0) {
			return false;
		}

		// Only the first token is checked, so a constructor whose modifiers begin with something
		// else, such as an attribute, is not exempted.
		return doesFirstEntityTokenTypeMatch(ETokenType.PRIVATE, fileTokens, entity)
				|| doesFirstEntityTokenTypeMatch(ETokenType.INTERNAL, fileTokens, entity)
				|| doesFirstEntityTokenTypeMatch(ETokenType.PROTECTED, fileTokens, entity);
	}

	/**
	 * Whether the given entity is a private constructor of a final class whose name matches the utility class naming
	 * pattern.
	 */
	private boolean isJavaUtilityClassConstructor(List<IToken> fileTokens, ShallowEntity entity) {
		if (!isLanguage(entity, ELanguage.JAVA) || !"constructor".equals(entity.getSubtype())) {
			return false;
		}

		// The constructor must begin with "private"; an annotation or other leading modifier
		// prevents the exemption.
		if (!doesFirstEntityTokenTypeMatch(ETokenType.PRIVATE, fileTokens, entity)) {
			return false;
		}

		// The nearest enclosing entity of subtype "class" is used, so for a nested class the inner
		// class's name and modifiers decide.
		Optional<ShallowEntity> classEntityOptional = ShallowEntityTraversalUtils.findParentEntity(entity,
				p -> p.getSubtype().equals("class"));
		// find() matches anywhere in the name, so with the default pattern "StringUtils" and
		// "MyConstants" qualify; the class must also carry "final" among its start tokens.
		return classEntityOptional.map(classEntity -> classEntity.getName() != null
				&& classEntity.ownStartTokens().stream().anyMatch(token -> token.getType() == ETokenType.FINAL)
				&& compiledUtilityClassNamingPattern.matcher(classEntity.getName()).find()).orElse(false);
	}

	/**
	 * Returns <code>true</code>, if the given entity is an empty constructor used for a JPA class.
	 *
	 * JPA requires a default constructor to be included in the entity-type class. Whether a class is a JPA class is
	 * determined by its imports.
	 */
	private static boolean isJavaJpaClassConstructor(List<IToken> fileTokens, ShallowEntity entity) {
		if (!isLanguage(entity, ELanguage.JAVA) || !"constructor".equals(entity.getSubtype())) {
			return false;
		}

		// Applicable JPA constructors must either be public or protected
		if (!doesFirstEntityTokenTypeMatch(ETokenType.PUBLIC, fileTokens, entity)
				&& !doesFirstEntityTokenTypeMatch(ETokenType.PROTECTED, fileTokens, entity)) {
			return false;
		}

		// Only if the parameterlist is actually empty, we consider the function to be a JPA constructor
		ETokenType[] noParametersSequence = { ETokenType.LPAREN, ETokenType.RPAREN, ETokenType.LBRACE };
		// Matches "(){" in the header, so any constructor taking parameters is not exempted.
		if (!TokenStreamUtils.containsSequence(entity.ownStartTokens(), noParametersSequence)) {
			return false;
		}

		List<String> importPrefixes = List.of(
				"javax.persistence.",
				"jakarta.persistence."
		);

		// Only files importing JPA types are considered
		return ShallowEntityTraversalUtils.findParentEntityWithSubType(entity, "document-root").stream()
				.flatMap(root -> root.getChildren().stream())
				.filter(child -> "import".equals(child.getSubtype()))
				.map(ShallowEntity::getName)
				.filter(Objects::nonNull)
				.anyMatch(name -> StringUtils.startsWithOneOf(name, importPrefixes));
	}

	/**
	 * C++ constructors require an empty body if they initialize all their fields in an initializer list.
	 */
	private static boolean isCppConstructorWithInitializationList(ShallowEntity entity) {
		if (!isLanguage(entity, ELanguage.CPP) && !isLanguage(entity, ELanguage.CPP_MS_CLI)) {
			return false;
		}

		// Either ") :" or ") noexcept :" marks an initializer list, so the empty body is exempted.
		return TokenStreamUtils.containsSequence(entity.ownStartTokens(), ETokenType.RPAREN, ETokenType.COLON)
				|| TokenStreamUtils.containsSequence(entity.ownStartTokens(), ETokenType.RPAREN, ETokenType.NOEXCEPT,
					ETokenType.COLON);
	}

	/**
	 * TypeScript has a special syntax to initialize field values inside the constructor definition via parameter
	 * modifiers. Such empty constructors are not reported.
	 */
	private static boolean isTypeScriptConstructorWithFieldInitializer(ShallowEntity entity) {
		if (!isLanguage(entity, ELanguage.JAVASCRIPT)) {
			return false;
		}

		// A modifier immediately followed by an identifier marks a parameter property such as
		// "private x", which declares and assigns a field.
		Stream<ETokenType> constructorInitializerTokens = Stream.of(
				ETokenType.PRIVATE, ETokenType.PROTECTED, ETokenType.PUBLIC, ETokenType.READONLY
		);
		return constructorInitializerTokens
				.anyMatch(initToken -> TokenStreamUtils.containsSequence(entity.ownStartTokens(), initToken,
						ETokenType.IDENTIFIER));
	}

	/** Empty virtual destructors are not reported. */
	private static boolean isCppVirtualDestructor(List<IToken> fileTokens, ShallowEntity entity) {
		if (!isLanguage(entity, ELanguage.CPP) && !isLanguage(entity, ELanguage.CPP_MS_CLI)) {
			return false;
		}

		if (!"destructor".equals(entity.getSubtype())) {
			return false;
		}

		// Only a destructor whose first token is "virtual" is exempted.
		return doesFirstEntityTokenTypeMatch(ETokenType.VIRTUAL, fileTokens, entity);
	}

	/** Whether the first token within the given entity, has a certain type. */
	private static boolean doesFirstEntityTokenTypeMatch(ETokenType tokenType, List<IToken> fileTokens,
			ShallowEntity entity) {
		int startIndex = getStartIndex(fileTokens, entity);
		// A negative index means no token begins at the entity's start offset, which is treated as
		// no match.
		if (startIndex < 0) {
			return false;
		}

		return fileTokens.get(startIndex).getType() == tokenType;
	}

	/** Shallow parsing classifies Java annotation types as a type */
	private static boolean isJavaAnnotation(ShallowEntity entity) {
		return "@interface".equals(entity.getSubtype());
	}

	/** JavaScript methods documented as "@abstract" may have an empty body. */
	private static boolean isAbstractJavaScript(List<IToken> fileTokens, ShallowEntity entity) {
		if (!isLanguage(entity, ELanguage.JAVASCRIPT)) {
			return false;
		}

		int startTokenIndexInFileTokens = getStartIndex(fileTokens, entity);
		// An index of 0 has no preceding token, so the comment lookup would be out of range.
		if (startTokenIndexInFileTokens <= 0) {
			return false;
		}

		// Only the token immediately before the method is checked, so a JavaScript doc comment
		// tagged @abstract must sit directly above it.
		IToken potentialCommentToken = fileTokens.get(startTokenIndexInFileTokens - 1);
		return potentialCommentToken.getType() == ETokenType.DOCUMENTATION_COMMENT
				&& potentialCommentToken.getText().contains("@abstract");
	}


	/** Is the language the given entity is part of the given one. */
	private static boolean isLanguage(ShallowEntity entity, ELanguage language) {
		// The language is taken from the file's tokens, so every entity in one file reports the
		// same language.
		return TokenStreamUtils.getLanguage(entity.getAllTokensOfFile()) == language;
	}

	// Linear scan relying on tokens ordered by offset; returns the index of the token starting
	// exactly at the entity's start, or -1 once it is passed or the list ends.
	private static int getStartIndex(List<IToken> fileTokens, ShallowEntity entity) {
		int startTokenOffset = entity.getStartOffset();

		for (int i = 0; i < fileTokens.size(); i++) {
			int currentOffset = fileTokens.get(i).getOffset();
			if (currentOffset == startTokenOffset) {
				return i;
			}
			if (currentOffset > startTokenOffset) {
				// If a token with a higher offset than the start token was reached, return -1
				return -1;
			}
		}
		return -1;
	}

	@Override
	protected String constructMessage(ShallowEntity entity) {
		String message = "Empty block";

		if (entity != null) {
			message += ": " + entity.getSubtype();
		}

		return message;
	}
}
