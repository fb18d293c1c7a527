package eu.galriro.check.java.concurrency;

import static com.google.common.collect.Streams.concat;
import static eu.galriro.check.framework.scanner.ETokenType.DOT;
import static eu.galriro.check.framework.scanner.ETokenType.LPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.RPAREN;
import static eu.galriro.check.framework.util.tokens.TokenPattern.text;
import static java.util.stream.IntStream.range;
import static java.util.stream.IntStream.rangeClosed;
import static org.solmerio.lib.commons.collections.CollectionUtils.getLast;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.LanguageProperties;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenUtils;

import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Focuses attention by requiring documentation whenever statement uses
 * {@link Stream#parallel} or {@link Collection#parallelStream}.
 */
@Check(id = "cqse-document-parallel-stream-usage", languages = {
		ELanguage.JAVA }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class DocumentParallelStreamUsage extends CheckImplementationBase {

	/** The short name of this check */
	private static final String CHECK_NAME = "Document usage of parallel stream";

	/** The group containing the name of the method call */
	private static final int METHOD_CALL_GROUP = 0;

	/** Search pattern for parallel streams in the code. */
	private static final TokenPattern METHOD_CALL_PATTERN = new TokenPattern()
			.sequence(DOT)
			.alternative(text("parallel"), text("parallelStream"))
			.group(METHOD_CALL_GROUP)
			.sequence(LPAREN, RPAREN);

	/** The regular expression documenting 'parallel' usage. */
	@CheckOption(name = "Comments documenting parallel stream usage", description = "If the regular expression matches the comment then it is considered as documenting the usage of parallel streams.")
	private String usageCommentsRegex = "parallel|performance";

	/**
	 * The {@link Pattern} to check if a comment documents usage of parallel
	 * streams.
	 */
	private Pattern usageCommentsPattern;

	/** {@inheritDoc} */
	@Override
	public void initialize() throws CheckException {
		// The regex is compiled once here rather than per comment; an invalid option value fails
		// here with a pattern syntax error.
		super.initialize();
		// DOTALL lets the regex span line breaks inside multi-line block comments.
		this.usageCommentsPattern = Pattern.compile(usageCommentsRegex, Pattern.DOTALL);
	}

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> statements = ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);

		for (ShallowEntity statement : statements) {
			processEntity(statement);
		}
	}

	/**
	 * Report {@code statement} if it uses a parallel stream without comments
	 * documenting this specific usage.
	 */
	private void processEntity(ShallowEntity statement) throws CheckException {

		// Only the statement's own tokens are searched, so a parallel call in a nested statement
		// is reported on that inner statement and not also on its parent.
		boolean noParallelStreamCall = statement.ownTokens().stream().noneMatch(METHOD_CALL_PATTERN::matchesAnywhere);

		if (noParallelStreamCall) {
			return;
		}

		List<IToken> statementTokens = statement.includedTokens();

		List<IToken> allTokens = context.getTokens(getCodeViewOption());
		// These indexes assume the statement tokens are the same token objects as in the full
		// token list; if one is missing, indexOf gives -1.
		int firstStatementTokenIndex = allTokens.indexOf(statementTokens.get(0));
		int lastStatementTokenIndex = allTokens.indexOf(getLast(statementTokens));

		/*
		 * Get tokens up to the first non-comment token before the statement we inspect.
		 */
		Stream<IToken> leadingComments = reverseRange(0, firstStatementTokenIndex).mapToObj(allTokens::get)
				.takeWhile(TokenUtils::isCommentToken);

		/* Get comments tokens that are part of the statement. */
		Stream<IToken> inStatementComments = rangeClosed(firstStatementTokenIndex, lastStatementTokenIndex)
				.mapToObj(allTokens::get).filter(TokenUtils::isCommentToken);

		/*
		 * Get trailing comment tokens after the last token of the statement until the
		 * first non-comment token follows.
		 */
		Stream<IToken> trailingComments = range(lastStatementTokenIndex + 1, allTokens.size()).mapToObj(allTokens::get)
				.takeWhile(TokenUtils::isCommentToken);

		// A single matching comment before, within or directly after the statement is enough; the
		// streams are lazy and evaluated only here, once.
		if (concat(leadingComments, inStatementComments, trailingComments).anyMatch(this::isUsefulComment)) {
			return;
		}

		buildFinding(CHECK_NAME, buildLocation().forEntity(statement)).createAndStore();
	}

	/** Return {@code true} if the {@code commentToken} documents a behavior. */
	private boolean isUsefulComment(IToken commentToken) {
		String commentContent = LanguageProperties.of(commentToken.getLanguage())
				.getCommentContent(commentToken.getText());
		// find() looks for a match anywhere in the text, so with the default regex a comment such
		// as "for performance" already counts.
		return usageCommentsPattern.matcher(commentContent).find();
	}

	/**
	 * Return a reversed version of {@linkplain IntStream#range(int, int)}.
	 * <p>
	 * For {@code endInclusive} {@code = 3} and {@code startExclusive} {@code = 8},
	 * we obtain:
	 * 
	 * <pre>
	 *   base   = [3, 4, 5, 6, 7]
	 *   mapped = [7, 6, 5, 4, 3]
	 * </pre>
	 * 
	 * @param endInclusive   Last item of the reversed stream.
	 * @param startExclusive First item of the reversed stream plus {@code 1}.
	 * @return An {@linkplain IntStream} starting with {@code startExclusive - 1}
	 *         and decreasing by {@code 1} until reaching {@code endInclusive}.
	 */
	private static IntStream reverseRange(int endInclusive, int startExclusive) {
		// Maps i to endInclusive + startExclusive - 1 - i; for 3 and 8, i = 3 gives 7 and i = 7
		// gives 3. An empty range yields nothing.
		return range(endInclusive, startExclusive).map(i -> endInclusive - i + startExclusive - 1);
	}
}
