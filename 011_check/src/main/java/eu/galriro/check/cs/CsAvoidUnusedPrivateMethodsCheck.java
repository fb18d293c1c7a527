package eu.galriro.check.cs;

import eu.galriro.check.clike.CLikeAvoidUnusedPrivateMethodsCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.shallowparser.util.EntitySelectionPredicates;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.cs.CsCheckUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Find unused private methods. See {@link CLikeAvoidUnusedPrivateMethodsCheckBase}.
 */
@Check(id = "cqse-cs-avoid-unused-private-methods", languages = ELanguage.CS, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class CsAvoidUnusedPrivateMethodsCheck extends CLikeAvoidUnusedPrivateMethodsCheckBase {

	/** Name of the check. */
	public static final String NAME = "Avoid unused private methods in C#";

	/** Constructor. */
	public CsAvoidUnusedPrivateMethodsCheck() {
		super(LanguageFeatureParser.CS);
		languageFeatureParser = LanguageFeatureParser.CS;
	}

	@Override
	protected List<MethodDescription> getMethodCalls() throws CheckException {
		// Every extractor adds to one list, so a method reached by several routes appears several
		// times; duplicates are kept and only ever make a definition count as used.
		List<MethodDescription> methodCalls = new ArrayList<>();
		for (ShallowEntity methodCallEntity : getUnfilteredStatementAndAttributeEntities()) {
			methodCalls.addAll(extractMethodCallsFromEntity(methodCallEntity,
					methodCallEntity.includedTokens()));
			// Interpolation blocks are scanned separately because calls inside them would
			// otherwise not be found, and the method would be reported as unused.
			methodCalls.addAll(extractMethodCallsFromInterpolatedCallTokens(methodCallEntity));
			methodCalls.addAll(extractMethodCallsFromMethodReferences(methodCallEntity));
		}
		// Constructors, base-class arguments and attributes are handled outside the statement loop
		// because their calls live in entity headers rather than in statement tokens.
		methodCalls.addAll(extractMethodCallsFromConstructorEntities());
		methodCalls.addAll(extractSuperClassConstructorCalls());
		methodCalls.addAll(extractMethodReferencesFromNunitTestCaseSourceAnnotations());
		methodCalls.addAll(extractIdentifiersFromDynamicDataAttributes());
		return methodCalls;
	}

	/**
	 * For C#, we must consider base class parametrization calls,
	 * i.e. public class ExampleClass : baseClass(5)
	 * Those calls must be extracted separately.
	 */
	private List<MethodDescription> extractSuperClassConstructorCalls() throws CheckException {
		List<ShallowEntity> entities = ShallowEntityTraversalUtils
				.listEntitiesOfType(getAbstractSyntaxTree(), EShallowEntityType.TYPE);
		return entities.stream().flatMap(CsAvoidUnusedPrivateMethodsCheck::createCallsForTypeEntity).toList();
	}

	private static Stream<MethodDescription> createCallsForTypeEntity(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		// The search for "Name(" starts at the first colon, so only the base list is scanned; for
		// "class A : Base(5)" this yields "Base". A type with no colon relies on how
		// firstTokenMatching reports a miss.
		int start = TokenStreamUtils.firstTokenMatching(tokens, ETokenType.COLON);
		return TokenStreamUtils.firstTokenOfTypeSequences(tokens, start, ETokenType.IDENTIFIER, ETokenType.LPAREN)
				.stream().map(i -> tokens.get(i).getText()).map(n -> createMethodCall(n, entity));
	}

	@Override
	protected List<MethodDescription> getMethodDefinitionsToCheck() throws CheckException {
		// Partial types are skipped, since other parts of the type may call the method. Protected
		// members are excluded even when they are also private, and constructors are never
		// checked.
		List<ShallowEntity> methodDefinitions = select("//TYPE[not(modifiers('partial'))]/METHOD[not(subtype('constructor')) and modifiers('private')][not(modifiers('protected'))]");
		// The entry point is dropped because nothing in the code calls it, yet it is still used.
		return extractMethodDefinitions(CollectionUtils.filter(methodDefinitions, m -> !CsCheckUtils.isMainMethod(m)));
	}

	/**
	 * Get all tokens within the interpolation blocks of interpolated strings.
	 */
	private static List<List<IToken>> getInterpolatedCallTokens(ShallowEntity entity) {
		return CsCheckUtils.tokenizeInterpolatedCalls(
				CsCheckUtils.extractInterpolatedCalls(entity.includedTokens()));
	}

	/**
	 * C# allows interpolated strings, which might include the invocation of methods within
	 * their interpolated parts. Thus, we need to handle the tokens within the interpolation
	 * braces specifically. Otherwise, we will not find method calls inside this part.
	 */
	private List<MethodDescription> extractMethodCallsFromInterpolatedCallTokens(
			ShallowEntity entity) {
		List<MethodDescription> methodCalls = new ArrayList<>();
		for (List<IToken> tokens : getInterpolatedCallTokens(entity)) {
			methodCalls.addAll(extractMethodCallsFromTokens(entity, tokens));
			// The first and last token of each block are cut off before the second pass, so a
			// block of at least two tokens is assumed. For "{Foo()}" the second pass sees "Foo()".
			tokens = tokens.subList(1, tokens.size() - 1);
			methodCalls.addAll(super.extractMethodCallsFromEntity(entity, tokens));
		}
		return methodCalls;
	}

	/**
	 * C# allows simple method references in composite events.
	 * Thus, we need to extract method calls from entities specifically in C#, as we will
	 * miss simple method references otherwise (implicitly utilized methods will be flagged
	 * as unused without this).
	 */
	private static List<MethodDescription> extractMethodCallsFromMethodReferences(ShallowEntity entity) {
		return extractMethodCallsFromTokens(entity, entity.includedTokens());
	}

	/**
	 * For an entity's tokens, extract method references without verifying
	 * whether the references correspond to method calls.
	 */
	private static List<MethodDescription> extractMethodCallsFromTokens(ShallowEntity entity,
			List<IToken> tokens) {
		List<MethodDescription> methodCalls = new ArrayList<>();
		SetMap<String, Integer> methodReferencesWithArities = CsCheckUtils.retrieveMethodReferences(tokens);
		// All references share one class name, taken from the first token of the list.
		String className = getClassName(entity, tokens, 0);
		for (String methodName : methodReferencesWithArities.getKeys()) {
			// Only the first arity stored for each name is used, so a name referenced with several
			// arities yields a single description.
			int numberOfParameters = methodReferencesWithArities.getCollection(methodName).iterator().next();
			methodCalls.add(new MethodDescription(methodName, className, numberOfParameters, false, entity));
		}
		return methodCalls;
	}

	/**
	 * No direct calls in C# constructors possible. here, constructor entities are considered specifically,
	 * as we need to consider invocations of this() or base() in constructor entities. In addition,
	 * C# allows simple method references in constructor entities.
	 * @return a list of method calls.
	 * @throws CheckException thrown if during extraction of the method calls something goes wrong.
	 */
	private List<MethodDescription> extractMethodCallsFromConstructorEntities()
			throws CheckException {
		List<MethodDescription> methodCalls = new ArrayList<>();
		List<ShallowEntity> entities = ShallowEntityTraversalUtils
				.listEntitiesOfTypesWithSubtypes(getAbstractSyntaxTree(),
						Collections.singleton(EShallowEntityType.METHOD),
						Collections.singleton("constructor"));
		for (ShallowEntity constructorEntity : entities) {

			// This covers the argument tokens of this(...) or base(...) calls in the constructor
			// header.
			List<IToken> parameterTokens = LanguageFeatureParser.CS.getConstructorCallParameterTokens(constructorEntity);
			methodCalls.addAll(extractMethodCallsFromEntity(constructorEntity, parameterTokens));
			extractMethodCallsFromFunctionReferencesInThisOrBaseCallsInConstructorEntities(
					constructorEntity, methodCalls);
		}
		return methodCalls;
	}

	/**
	 * C# allows calls of this() or base() inside constructors. Those calls are parsed as method entities,
	 * which is why we have to extract calls in those (using the non-token overload method) manually.
	 * Additionally, simple references of methods are allowed within the header. So we collect them as well.
	 */
	private static void extractMethodCallsFromFunctionReferencesInThisOrBaseCallsInConstructorEntities(
			ShallowEntity constructorEntity, List<MethodDescription> methodCalls) {
		ShallowEntity parentEntity = ShallowEntityTraversalUtils.findParentEntity(constructorEntity, EntitySelectionPredicates.type()).orElse(null);
		// Without an enclosing type the class name stays empty.
		String className = "";
		if(parentEntity!=null) {
			className = parentEntity.getName();
		}
		UnmodifiableList<IToken> ownStartTokens = constructorEntity.ownStartTokens();
		for(int i = 0; i<ownStartTokens.size(); i++) {
			// An identifier directly followed by ")" or "," is taken as a method passed by
			// reference and recorded with arity 0. The bounds test guards the lookahead of i+1.
			if(ownStartTokens.get(i).getType().equals(ETokenType.IDENTIFIER) && i < ownStartTokens.size()-1
					&& (ownStartTokens.get(i+1).getType().equals(ETokenType.RPAREN)
							|| ownStartTokens.get(i+1).getType().equals(ETokenType.COMMA))) {
				methodCalls.add(new MethodDescription(ownStartTokens.get(i).getText(), className, 0, false, constructorEntity));
			}
		}
	}

	/**
	 * Methods specified by a TestCaseSource-Annotation are usually used in C#.
	 * Thus, we need to search for them specifically in the code base.
	 * @return found method references.
	 * @throws CheckException thrown if an error occurs when selecting annotations.
	 */
	private List<MethodDescription> extractMethodReferencesFromNunitTestCaseSourceAnnotations()
			throws CheckException {
		List<MethodDescription> result = new ArrayList<>();
		for (ShallowEntity annotation : getMetaAttributeAnnotations()) {
			UnmodifiableList<IToken> annotationTokens = annotation.ownStartTokens();
			// Only the first TestCaseSource in each attribute is examined.
			int index = TokenStreamTextUtils.findFirst(annotationTokens, "TestCaseSource");
			if(index != -1 && index + 1 < annotationTokens.size()){
				List<IToken> tokens = TokenStreamUtils.tokensBetweenWithNesting(annotationTokens, index + 1, ETokenType.LPAREN, ETokenType.RPAREN);
				for(IToken token: tokens){
					if(token.getType().equals(ETokenType.STRING_LITERAL)){
						// String literals have their quotes removed, so "Cases" and nameof(Cases)
						// both give the name Cases.
						String text = token.getText().replaceAll("\"", "");
						result.add(createMethodCall(text, annotation));
					} else if (token.getType().equals(ETokenType.IDENTIFIER)) {
						result.add(createMethodCall(token.getText(), annotation));
					}
				}
			}
		}
		return result;
	}

	/**
	 * Every identifier in a DynamicData attribute counts as a reference, except a nameof that is
	 * directly followed by "(".
	 */
	private List<MethodDescription> extractIdentifiersFromDynamicDataAttributes()
			throws CheckException {
		List<ShallowEntity> attributes = getMetaAttributeAnnotations().stream()
				.filter(attribute -> attribute.ownStartTokens().size() > 4
							&& attribute.ownStartTokens().get(1).getText().equals("DynamicData"))
				.toList();
		List<MethodDescription> result = new ArrayList<>();
		for (ShallowEntity attribute : attributes) {
			List<IToken> tokens = attribute.ownStartTokens();
			for (int i = 2; i < tokens.size(); i++) {
				IToken token = tokens.get(i);
				if (token.getType() == ETokenType.IDENTIFIER) {
					//filter out nameof and its parentheses (if present)
					if(!token.getText().equals("nameof") || i + 1 >= tokens.size() || tokens.get(i+1).getType() != ETokenType.LPAREN) {
						result.add(new MethodDescription(token.getText(),"",-1,false, attribute));
					}
				}
			}
		}
		return result;
	}

	private List<ShallowEntity> getMetaAttributeAnnotations() throws CheckException {
		return ShallowEntityTraversalUtils.listEntitiesOfTypesWithSubtypes(getAbstractSyntaxTree(),
				Collections.singleton(EShallowEntityType.META), Collections.singleton(
						"attribute annotation"));
	}

	/**
	 * Helper method to quickly create method call descriptions from the given string.
	 * @param refText the given string.
	 * @param annotation the given context meta entity (used for location).
	 * @return the created method description.
	 */
	private static MethodDescription createMethodCall(String refText,
			ShallowEntity annotation) {
		// An empty class name together with arity -1 marks a name-only reference.
		return new MethodDescription(refText,"",-1,false, annotation);
	}

}
