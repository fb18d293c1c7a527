package eu.galriro.check.framework.util;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** Language feature parser for Java. */
public class JavaLanguageFeatureParser extends CLikeLanguageFeatureParserBase {

	/** Matches the tokens of the Java primitive types, including void. */
	public static final ITokenMatcher PRIMITIVE_TYPE_MATCHER = ITokenMatcher.anyOfType(ETokenType.BOOLEAN,
			ETokenType.BYTE, ETokenType.CHAR, ETokenType.SHORT, ETokenType.INT, ETokenType.LONG, ETokenType.FLOAT,
			ETokenType.DOUBLE, ETokenType.VOID);

	/**
	 * Matches the further tokens a type may end with besides primitive types: a class name or the
	 * closing angle bracket(s) of type arguments.
	 */
	public static final ITokenMatcher ADDITIONAL_TYPE_TOKENS = ITokenMatcher.anyOfType(ETokenType.IDENTIFIER,
			ETokenType.GT, ETokenType.RSHIFT, ETokenType.URSHIFT);

	/** Simple names of the annotations marking JUnit test methods. */
	private static final Set<String> TEST_ANNOTATIONS = Set.of("Test", "ParameterizedTest", "RepeatedTest",
			"TestFactory", "TestTemplate");

	/** Package prefix of JUnit 5 imports. */
	private static final String JUNIT5_PACKAGE = "org.junit.jupiter";

	/** Constructor. */
	JavaLanguageFeatureParser() {
		// The modifier keywords are passed inline: static fields of this class may not be initialized yet
		// when the shared instance is created during the initialization of LanguageFeatureParser.
		super(ELanguage.JAVA, generateExceptionNamesSet(Exception.class, RuntimeException.class, Throwable.class,
				Error.class), EnumSet.of(ETokenType.PUBLIC, ETokenType.PROTECTED,
				ETokenType.PRIVATE, ETokenType.STATIC, ETokenType.FINAL, ETokenType.ABSTRACT, ETokenType.SYNCHRONIZED,
				ETokenType.TRANSIENT, ETokenType.VOLATILE, ETokenType.NATIVE, ETokenType.STRICTFP, ETokenType.DEFAULT));
	}

	/**
	 * Returns the simple and the fully qualified names of the given exception classes, as they may
	 * appear in code.
	 */
	public static Set<String> generateExceptionNamesSet(Class<?>... exceptionClasses) {
		Set<String> names = new HashSet<>();
		for (Class<?> exceptionClass : exceptionClasses) {
			names.add(exceptionClass.getSimpleName());
			names.add(exceptionClass.getName());
		}
		return names;
	}

	/** Returns whether the annotation entity is a JUnit test annotation such as "@Test". */
	public static boolean isTestAnnotation(ShallowEntity annotation) {
		return TEST_ANNOTATIONS.contains(annotation.getName());
	}

	/** Returns whether the type entity is a test class, i.e. declares at least one test method. */
	public static boolean isTestClass(ShallowEntity type) {
		return type.getChildrenOfType(EShallowEntityType.METHOD).stream()
				.anyMatch(method -> getAnnotations(method).stream().anyMatch(JavaLanguageFeatureParser::isTestAnnotation));
	}

	/** Returns whether none of the given top-level entities imports anything from JUnit 5. */
	public static boolean hasNoJUnit5Import(List<ShallowEntity> entities) {
		return LanguageFeatureParser.JAVA.getImports(entities).stream()
				.noneMatch(imported -> imported.startsWith(JUNIT5_PACKAGE));
	}

	/**
	 * Returns the imported names (such as "java.util.List" or "java.util.*") of the import
	 * entities among the given top-level entities.
	 */
	public List<String> getImports(List<ShallowEntity> entities) {
		List<String> imports = new ArrayList<>();
		for (ShallowEntity entity : entities) {
			if (entity.getType() == EShallowEntityType.META && "import".equals(entity.getSubtype())) {
				imports.add(getNameAfterKeyword(entity.ownStartTokens()));
			}
		}
		return imports;
	}

	/** Returns the name declared by the package entity among the given top-level entities. */
	public Optional<String> getPackageName(List<ShallowEntity> entities) {
		return entities.stream()
				.filter(entity -> entity.getType() == EShallowEntityType.META && "package".equals(entity.getSubtype()))
				.findFirst().map(entity -> getNameAfterKeyword(entity.ownStartTokens()));
	}

	/**
	 * Returns the (dotted) name written after the keyword of an import or package declaration,
	 * skipping a "static" modifier.
	 */
	private static String getNameAfterKeyword(List<IToken> tokens) {
		StringBuilder name = new StringBuilder();
		for (int i = 1; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.SEMICOLON) {
				break;
			}
			if (type != ETokenType.STATIC) {
				name.append(tokens.get(i).getText());
			}
		}
		return name.toString();
	}

	/**
	 * Returns the name of the class enclosing the given entity, including the names of all outer
	 * classes separated by dots (such as "Outer.Inner").
	 */
	public String getFullClassName(ShallowEntity entity) {
		List<String> names = new ArrayList<>();
		for (ShallowEntity current = entity.getParent(); current != null; current = current.getParent()) {
			if (current.getType() == EShallowEntityType.TYPE) {
				names.addFirst(current.getName());
			}
		}
		return String.join(".", names);
	}

	/** Returns a pattern matching a class header up to the extended superclass name. */
	public TokenPattern classExtendsPattern() {
		return new TokenPattern().sequence(ETokenType.EXTENDS);
	}

	/**
	 * Returns the tokens between the parentheses of the given annotation entity, or an empty list
	 * if the annotation has no arguments.
	 */
	public List<IToken> getAnnotationParameterTokens(ShallowEntity annotation) {
		List<IToken> tokens = annotation.ownStartTokens();
		int open = getParameterListStart(tokens);
		if (open < 0) {
			return new ArrayList<>();
		}
		return tokens.subList(open + 1, findClosing(tokens, open));
	}

	/** Returns whether the annotation entity has one of the given simple or qualified names. */
	public boolean isSpecificAnnotation(ShallowEntity annotation, Set<String> annotationNames) {
		return annotationNames.contains(annotation.getName())
				|| annotationNames.contains(getWrittenAnnotationName(annotation));
	}


	/**
	 * Extracts the values of the given named parameters from the argument tokens of an annotation
	 * (as returned by {@link #getAnnotationParameterTokens(ShallowEntity)}). An unnamed single
	 * argument is the parameter "value"; an array initializer yields one value per element.
	 * Parameters that are not present are missing from the result.
	 */
	public Map<String, List<ParameterValue>> extractAnnotationParameters(List<IToken> parameterTokens,
			Set<String> parameterNames) {
		Map<String, List<ParameterValue>> parameters = new HashMap<>();
		for (List<IToken> argument : splitVariableTokens(parameterTokens)) {
			String name = "value";
			List<IToken> valueTokens = argument;
			if (argument.size() > 2 && argument.get(0).getType() == ETokenType.IDENTIFIER
					&& argument.get(1).getType() == ETokenType.EQ) {
				name = argument.get(0).getText();
				valueTokens = argument.subList(2, argument.size());
			}
			if (!parameterNames.contains(name) || valueTokens.isEmpty()) {
				continue;
			}
			List<List<IToken>> elements = List.of(valueTokens);
			if (valueTokens.getFirst().getType() == ETokenType.LBRACE) {
				elements = splitVariableTokens(valueTokens.subList(1, findClosing(valueTokens, 0)));
			}
			List<ParameterValue> values = parameters.computeIfAbsent(name, key -> new ArrayList<>());
			for (List<IToken> element : elements) {
				values.add(new ParameterValue(element));
			}
		}
		return parameters;
	}

	/** The value of one annotation parameter (or one element of an array valued parameter). */
	public static class ParameterValue {

		/** The tokens of the value expression. */
		private final List<IToken> tokens;

		/** Constructor. */
		public ParameterValue(List<IToken> tokens) {
			this.tokens = tokens;
		}

		/**
		 * Returns the value as text. String literals are unquoted, and a concatenation of string
		 * literals yields the concatenated content; other expressions yield their code text.
		 */
		public String getValue() {
			StringBuilder value = new StringBuilder();
			for (IToken token : tokens) {
				if (token.getType() == ETokenType.STRING_LITERAL) {
					String text = token.getText();
					value.append(text, 1, text.length() - 1);
				} else if (token.getType() != ETokenType.PLUS) {
					value.append(token.getText());
				}
			}
			return value.toString();
		}
	}
}
