package eu.galriro.check.java;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.CLikeLanguageFeatureParserBase;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Java Annotation @QueryParam should follow naming convention.
 */
@Check(id = "cqse-javax-ws-rs-query-param-value", languages = ELanguage.JAVA, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class JavaxWsRsQueryParamValueCheck extends CheckImplementationBase {

	/** Name of this check displayed to the user. */
	protected static final String CHECK_NAME = "Avoid special characters in 'javax.ws.rs.QueryParam' annotation parameters";

	/** Error finding description. */
	private static final String FINDING_MESSAGE = "Avoid special characters in 'javax.ws.rs.QueryParam' annotation parameters";

	/** Form of the annotation. */
	private static final String ANNOTATION_SIMPLE_NAME = "QueryParam";

	/** Form of the annotation. */
	private static final String JAVAX_ANNOTATION_QUALIFIED_NAME = "javax.ws.rs." + ANNOTATION_SIMPLE_NAME;

	/** Form of the annotation for Jakarta. */
	private static final String JAKARTA_ANNOTATION_QUALIFIED_NAME = "jakarta.ws.rs." + ANNOTATION_SIMPLE_NAME;

	/**
	 * Regular expression provided over {@link CheckOption} Matches valid
	 * parameter names.
	 */
	@CheckOption(name = "javax.ws.rs.QueryParam annotation parameters: Patterns", description = "Regular expression that checks annotation parameters.")
	private String expression = "(^$)|([a-zA-Z\\-]+)";

	/** Compiled argument expression {@link #expression}. */
	private Pattern expressionPattern;

	@Override
	public void initialize() throws CheckException {
		super.initialize();
		// The pattern is compiled once per check instance so the configured option is read after
		// it has been injected; execute relies on this field being non-null.
		expressionPattern = Pattern.compile(expression);
	}

	@Override
	public void execute() throws CheckException {
		// Files that import neither the javax nor the jakarta QueryParam are skipped entirely, so
		// a bare @QueryParam from some other package is never reported.
		if (!hasJavaxWsRsQueryParamImport()) {
			return;
		}

		List<ShallowEntity> selectedEntities = ShallowEntityTraversalUtils.listEntitiesOfTypes(
			context.getAbstractSyntaxTree(getCodeViewOption()), EnumSet.of(EShallowEntityType.METHOD, EShallowEntityType.ATTRIBUTE));

		// Only plain methods and attributes are examined; other subtypes of these entity types are
		// passed over.
		for (ShallowEntity selectedEntity : selectedEntities) {
			if (selectedEntity.getType() == EShallowEntityType.METHOD
					&& "method".equals(selectedEntity.getSubtype())) {
				processEntity(selectedEntity);
			}
			if (selectedEntity.getType() == EShallowEntityType.ATTRIBUTE
					&& "attribute".equals(selectedEntity.getSubtype())) {
				processEntity(selectedEntity);
			}
		}
	}

	/**
	 * Processes a single entity. {@link ShallowEntity} may contain multiple
	 * {@link javax.ws.rs.QueryParam} annotations
	 * @throws CheckException
	 */
	private void processEntity(ShallowEntity entity) throws CheckException {

		List<IToken> tokens = new ArrayList<>();
		// For attributes the annotations are separate child entities, so their tokens are gathered
		// first and placed before the attribute's own tokens to keep source order.
		if (entity.getType() == EShallowEntityType.ATTRIBUTE) {
			List<ShallowEntity> fieldAnnotations = CLikeLanguageFeatureParserBase.getAnnotations(entity);
			for (ShallowEntity annotation : fieldAnnotations) {
				List<IToken> annotationTokens = annotation.ownStartTokens();
				tokens.addAll(annotationTokens);
			}
		}
		tokens.addAll(entity.ownStartTokens());

		// Indices refer to the combined token list built above, so the same list must be passed on
		// to validation.
		List<Integer> parameterIndices = getAnnotationParameterIndices(tokens);

		validateParameters(entity, tokens, parameterIndices);
	}

	/**
	 * Returns whether file is importing javax.ws.rs.QueryParam.
	 */
	private boolean hasJavaxWsRsQueryParamImport() throws CheckException {

		for (ShallowEntity topLevelEntity : context.getRootEntity(getCodeViewOption()).getChildren()) {
			if (topLevelEntity.getType() != EShallowEntityType.META || topLevelEntity.getName() == null) {
				continue;
			}
			// A prefix match also accepts imports such as "javax.ws.rs.QueryParamX"; a wildcard
			// import "javax.ws.rs.*" does not match.
			if (topLevelEntity.getSubtype().equals("import") && (topLevelEntity.getName().startsWith
					(JAVAX_ANNOTATION_QUALIFIED_NAME) || topLevelEntity.getName().startsWith
					(JAKARTA_ANNOTATION_QUALIFIED_NAME))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the indices of in the given token list of string literals, which are
	 * part of an annotation with simple name {@link #ANNOTATION_SIMPLE_NAME}
	 *
	 * @throws AssertionError
	 *             if assertions are enabled and an error occurs
	 */
	private static List<Integer> getAnnotationParameterIndices(List<IToken> tokens)
			throws AssertionError {

		List<Integer> atOperatorIndices = TokenStreamUtils.findAll(tokens, ETokenType.AT_OPERATOR);
		List<Integer> parameterIndices = new ArrayList<>();
		for (Integer index : atOperatorIndices) {

			// The annotation name runs from the token after '@' up to the first '(' that follows,
			// so "@javax.ws.rs.QueryParam(" yields the dotted name as one concatenated text.
			int annotationStartIndex = index + 1;
			int lParenIndex = TokenStreamUtils.firstTokenMatching(tokens, index, ETokenType.LPAREN);
			// An annotation without parentheses has no parameters to check.
			if (annotationStartIndex >= tokens.size() || lParenIndex == -1) {
				continue;
			}

			if (!hasAnnotationValidName(
					TokenStreamTextUtils.concatTokenTexts(tokens.subList(annotationStartIndex, lParenIndex)))) {
				continue;
			}

			// Only string literals up to the first ')' are collected; a nested call inside the
			// arguments ends the search early.
			int rParenIndex = TokenStreamUtils.firstTokenMatching(tokens, lParenIndex, ETokenType.RPAREN);
			if (rParenIndex == -1) {
				continue;
			}

			parameterIndices.addAll(TokenStreamUtils.findAll(tokens, lParenIndex, rParenIndex, ETokenType.STRING_LITERAL));
		}

		return parameterIndices;
	}

	/**
	 * Checks if token string value matches {@link #expressionPattern} and creates
	 * a finding for each parameter that does not.
	 */
	private void validateParameters(ShallowEntity entity, List<IToken> tokens, List<Integer> parameterIndicies)
			throws CheckException {

		for (Integer index : parameterIndicies) {
			String value = tokens.get(index).getText();
			// The default expression accepts the empty string, so @QueryParam("") produces no
			// finding.
			value = StringUtils.removeDoubleQuotes(value);
			Matcher matcher = expressionPattern.matcher(value);
			// matches() requires the whole value to fit, so "user_id" fails the default pattern
			// because of the underscore.
			if (!matcher.matches()) {
				// One finding is created per offending literal, all located at the entity's first
				// line.
				buildFinding(FINDING_MESSAGE, buildLocation().forEntityFirstLine(entity)).createAndStore();
			}
		}
	}

	/**
	 * Returns whether the given annotation text corresponds to an annotation with
	 * simple name {@link #ANNOTATION_SIMPLE_NAME}.
	 */
	private static boolean hasAnnotationValidName(String annotationText) {
		return annotationText.equals(ANNOTATION_SIMPLE_NAME) || annotationText
				.equals(JAVAX_ANNOTATION_QUALIFIED_NAME) || annotationText.equals(JAKARTA_ANNOTATION_QUALIFIED_NAME);
	}

}
