package com.melnevo.index.dataflow.filters;

import com.google.common.base.Strings;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Accepts a set of methods that can be called on a variable even if it is <code>NULL</code>. Calls of any of these
 * methods on the variable are filtered.
 * <p>
 * In addition, we filter method calls with extension methods. Therefore, we search for methods with the given method
 * name and the <code>static</code> modifier with a <code>this</code> as first parameter. This should identify
 * extension methods like
 * <pre><code>
 * public static bool IsNull(this object o) {...}
 * </code></pre>
 * Such call would not produce a <code>NULL</code> pointer exception, if the called variable is <code>NULL</code>.
 */
public class NullSafeMethodsFalsePositiveFilter implements IFalsePositiveFilter {

	/**
	 * Names are matched textually after `variable.`, so they must be given without parentheses.
	 */
	private final Set<String> methodNames;

	public NullSafeMethodsFalsePositiveFilter(Set<String> methodNames) {
		this.methodNames = methodNames;
	}

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo element) throws SolmeRioException {
		for (String methodName : methodNames) {
			// Example: variable `s` and method `IsNullOrEmpty` give the text `s.IsNullOrEmpty(`,
			// searched in the concatenated statement tokens.
			String methodCall = variable + "." + methodName + "(";
			// concatTokenTexts joins token texts, so the search depends on how those texts are
			// joined; a mismatch just means no match.
			if (TokenStreamTextUtils.concatTokenTexts(statement.getTokens()).contains(methodCall)) {
				return true;
			}
		}

		return isExtensionMethodInvocation(variable, statement, fileEntities);
	}

	/**
	 * Returns whether the statement calls a method on the variable that is defined in the file as an extension method
	 * like: <pre><code>
	 *     public static bool IsNull(this object o) {...}
	 * </code></pre>
	 * Note that the 'this' must be the first parameter.
	 */
	private boolean isExtensionMethodInvocation(String variable, ControlFlowNode statement,
			List<ShallowEntity> fileEntities) {
		String methodName = extractInvocationMethodName(variable, statement);
		// The name is taken from the text after `variable.`; a statement without an `a.b(` token
		// sequence is rejected before searching the file.
		if (!isMethodInvocation(statement) || Strings.isNullOrEmpty(methodName)) {
			return false;
		}

		for (ShallowEntity entity : ShallowEntityTraversalUtils.listMethodsNonRecursive(fileEntities)) {
			String entityName = entity.getName();
			// The name must match exactly and the entity must also look like an extension method,
			// since an ordinary method of that name may throw on null.
			if (!Strings.isNullOrEmpty(entityName) && entityName.equals(methodName) && isExtensionMethod(entity, methodName)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the name of the called method in the given statement line.
	 *
	 * @param variable  The variable that is NULL to check if the method is called on.
	 * @param statement The ControlFlowNode that contains tokens of the current line.
	 * @return The name of the method or {@code null} if no method is called on the variable.
	 */
	private @Nullable String extractInvocationMethodName(String variable, ControlFlowNode statement) {
		// The variable name is inserted unescaped and the groups are greedy, so for
		// `s.Foo(x).Bar()` group 1 is `Foo(x).Bar`, which then matches no method name.
		String methodInvocationRegex = variable + "\\.(.*)\\(.*\\)";
		String statementText = TokenStreamTextUtils.concatTokenTexts(statement.getTokens());
		Matcher matcher = Pattern.compile(methodInvocationRegex).matcher(statementText);
		if (!matcher.find()) {
			return null;
		}
		return matcher.group(1);
	}

	private static boolean isMethodInvocation(ControlFlowNode statement) {
		return TokenStreamUtils.containsSequence(statement.getTokens(),
				ETokenType.IDENTIFIER, ETokenType.DOT, ETokenType.IDENTIFIER, ETokenType.LPAREN);
	}

	/**
	 * Checks if <code>entity</code> fulfills the form of an extension method.
	 * A method has the form of an extension function, if:
	 * <ul>
	 *     <li>it contains the function name</li>
	 *     <li>it has the 'this' keyword as its first parameter</li>
	 *     <li>it is a <code>static</code> function</li>
	 * </ul>
	 */
	private boolean isExtensionMethod(ShallowEntity entity, String methodName) {
		// The name is used as a regex, and `this` must directly follow the opening parenthesis, so
		// `this` on a later parameter does not count.
		TokenPattern pattern = new TokenPattern()
				.sequence(ETokenType.STATIC)
				.skipUntil(ETokenType.IDENTIFIER)
				.regex(methodName)
				.sequence(ETokenType.LPAREN)
				.sequence(ETokenType.THIS);
		return pattern.findFirstMatch(entity.includedTokens()) != null;
	}
}
