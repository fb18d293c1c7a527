/*
 * Decides whether a data-flow finding on a method parameter is suppressed because the method's
 * JUnit @ParameterizedTest annotation uses that parameter's position as a {n} placeholder in its
 * name string. isFiltered first confirms the variable is a parameter of the graph. It then takes
 * the first method entity and scans its annotations. For each matching annotation it compares the
 * placeholder indices from extractReferencedParameterIndices with the zero-based position from
 * getParameterIndex. The only shared state is the constant name set and pattern.
 */
package com.melnevo.index.dataflow.filters.java;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.filters.FalsePositiveFilterUtils;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.JavaLanguageFeatureParser;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Ignore method parameters in Java methods annotated with {@code @ParameterizedTest} having source values that
 * explicitly reference these parameters. In particular, if the {@code name} parameter of the
 * {@code @ParameterizedTest} annotation references the parameter.
 */
public class JUnitParameterizedTestAnnotationFilter implements IFalsePositiveFilter {

	/**
	 * Both the simple and the fully qualified name are listed, so the annotation matches whether
	 * it was imported or written out in full.
	 */
	private static final Set<String> PARAMETERIZED_TEST_ANNOTATIONS = CollectionUtils.asHashSet("ParameterizedTest", "org.junit.jupiter.params.ParameterizedTest");
	/**
	 * Only purely numeric placeholders match: for "{0} and {2}" it yields 0 and 2, while
	 * "{arguments}" or "{index}" yield nothing.
	 */
	private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\{(\\d+)\\}");
	private static final String NAME_PARAMETER = "name";

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph cfg,
							  List<ShallowEntity> fileEntities, TokenElementInfo node) {

		if (!FalsePositiveFilterUtils.isMethodParameter(variable, cfg)) {
			return false;
		}

		List<ShallowEntity> methods = ShallowEntityTraversalUtils.listEntitiesOfType(cfg.getEntities(),
				EShallowEntityType.METHOD);
		if (methods.isEmpty()) {
			return false;
		}

		// Only the first method entity listed for the graph is examined; any further methods are
		// ignored.
		ShallowEntity method = methods.getFirst();

		List<ShallowEntity> annotations = LanguageFeatureParser.JAVA.getAnnotations(method);

		for (ShallowEntity annotation : annotations) {
			if (isParameterizedTestAnnotation(annotation)) {
				Set<Integer> referencedIndices = extractReferencedParameterIndices(annotation);
				int parameterIndex = getParameterIndex(method, variable);
				// A result of -1 means no parameter declaration contains the variable, and it
				// never matches an index.
				if (parameterIndex >= 0 && referencedIndices.contains(parameterIndex)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Recognize @ParameterizedTest annotation using the common annotation parser
	 */
	private static boolean isParameterizedTestAnnotation(ShallowEntity annotation) {
		return LanguageFeatureParser.JAVA.isSpecificAnnotation(annotation, PARAMETERIZED_TEST_ANNOTATIONS);
	}

	/**
	 * Extract only parameter indices from the name parameter using the common parameter extraction infrastructure and
	 * regex parsing
	 */
	private static Set<Integer> extractReferencedParameterIndices(ShallowEntity annotation) {
		Set<Integer> indices = new HashSet<>();

		List<IToken> parameterTokens = LanguageFeatureParser.JAVA.getAnnotationParameterTokens(annotation);

		Map<String, List<JavaLanguageFeatureParser.ParameterValue>> parameters = LanguageFeatureParser.JAVA.extractAnnotationParameters(
				parameterTokens, Set.of(NAME_PARAMETER));

		// Without a name attribute the set stays empty, so this annotation can never filter the
		// variable.
		if (!parameters.containsKey(NAME_PARAMETER)) {
			return indices;
		}

		for (JavaLanguageFeatureParser.ParameterValue value : parameters.get(NAME_PARAMETER)) {
			Matcher matcher = PLACEHOLDER_PATTERN.matcher(value.getValue());

			while (matcher.find()) {
				// A digit run beyond the int range makes parseInt throw a NumberFormatException,
				// which propagates out of isFiltered.
				int index = Integer.parseInt(matcher.group(1));
				indices.add(index);
			}
		}

		return indices;
	}

	private static int getParameterIndex(ShallowEntity method, String variable) {

		List<List<IToken>> parametersTokens = LanguageFeatureParser.JAVA.getSplitParameterTokens(method);

		// The positions are zero-based to line up with JUnit placeholders: in (String input, int
		// expected) with name "{1}", expected is found at i = 1 and is filtered.
		for (int i = 0; i < parametersTokens.size(); i++) {
			// Any identifier token in a parameter's declaration counts, not only its final name
			// token.
			if (parametersTokens.get(i).stream().anyMatch(token -> token.getType() == ETokenType.IDENTIFIER && token.getText().equals(variable))) {
				return i;
			}
		}

		return -1;
	}
}
