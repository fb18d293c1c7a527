package eu.galriro.check.base;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Base class for checks on the arguments of log statements. A log statement is a statement calling
 * a log method ({@code info}, {@code debug}, ...) on a receiver whose name contains "log", such as
 * {@code LOGGER.info(...)}; each is passed to {@link #processEntity(ShallowEntity)}.
 */
public abstract class AvoidStringFormatInLogStatementsBase extends CheckImplementationBase {

	/** The names of log methods. */
	private static final Set<String> LOG_METHOD_NAMES = Set.of("trace", "debug", "info", "warn", "warning", "error",
			"fatal", "severe", "fine", "finer", "finest", "config", "log");

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> statements = ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);
		for (ShallowEntity statement : statements) {
			if (isLogStatement(statement.ownStartTokens())) {
				processEntity(statement);
			}
		}
	}

	/** Returns whether the tokens start with a call of a log method on a logger. */
	private static boolean isLogStatement(List<IToken> tokens) {
		return tokens.size() >= 4 && tokens.get(0).getType() == ETokenType.IDENTIFIER
				&& tokens.get(0).getText().toLowerCase(Locale.ROOT).contains("log")
				&& tokens.get(1).getType() == ETokenType.DOT
				&& LOG_METHOD_NAMES.contains(tokens.get(2).getText())
				&& tokens.get(3).getType() == ETokenType.LPAREN;
	}

	/** Processes one log statement and reports findings for it. */
	protected abstract void processEntity(ShallowEntity entity) throws CheckException;
}
