package eu.galriro.check.clike;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;
import eu.galriro.check.framework.util.CLikeLanguageFeatureParserBase;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.List;

/**
 * Base class for checks reporting methods of C-like languages with more parameters than allowed.
 * Lambdas and derived methods, whose signature is fixed elsewhere, are not reported. A single
 * {@code void} parameter counts as no parameter.
 */
public abstract class CLikeMethodParameterCountCheckBase extends CheckImplementationBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		CLikeLanguageFeatureParserBase parser = getLanguageFeatureParser();
		int maximum = getMaximumAllowedParameterCount();
		List<ShallowEntity> methods = ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.METHOD);
		for (ShallowEntity method : methods) {
			if (ShallowParsingUtils.isLambdaMethod(method)) {
				continue;
			}
			int parameterCount = countParameters(parser.getSplitParameterTokens(method));
			if (parameterCount > maximum && !isDerivedMethod(method)) {
				buildFinding("Method `" + method.getName() + "` has " + parameterCount
						+ " parameters, but at most " + maximum + " are allowed",
						buildLocation().forEntityFirstLine(method)).createAndStore();
			}
		}
	}

	/** Returns the number of parameters, counting a single {@code void} parameter as none. */
	private static int countParameters(List<List<IToken>> parameters) {
		if (parameters.size() == 1 && parameters.get(0).size() == 1
				&& parameters.get(0).get(0).getType() == ETokenType.VOID) {
			return 0;
		}
		return parameters.size();
	}

	/** Returns the feature parser for the language of the current file. */
	private CLikeLanguageFeatureParserBase getLanguageFeatureParser() throws CheckException {
		if (context.getLanguage() == ELanguage.CPP_MS_CLI) {
			return LanguageFeatureParser.CPP;
		}
		return CLikeLanguageFeatureParserBase.getInstance(context.getLanguage()).orElseThrow(
				() -> new CheckException("No language feature parser for language " + context.getLanguage()));
	}

	/** Returns the maximum number of parameters a method may have. */
	protected abstract int getMaximumAllowedParameterCount();

	/**
	 * Returns whether the method overrides or hides an inherited method, so that its parameters
	 * are given by the base type.
	 */
	protected abstract boolean isDerivedMethod(ShallowEntity methodEntity);
}
