/*
 * Turns a stacktrace string into a Stacktrace model by trying a tokenizer and parser pair for each
 * supported language and returning the first successful parse after a post-processing step. The
 * two public entry points differ only in that step: one returns the parse unchanged, the other has
 * a UniformPathStacktraceVisitor backed by a PathLookupIndex visit the result first. If every
 * language fails, one generic parser exception is thrown.
 */
package com.melnevo.index.stacktrace;

import com.melnevo.index.resource.path_lookup.PathLookupIndex;
import com.melnevo.index.stacktrace.component.Stacktrace;
import com.melnevo.index.stacktrace.factory.CsStacktraceParserComponentFactory;
import com.melnevo.index.stacktrace.factory.JavaStacktraceParserComponentFactory;
import com.melnevo.index.stacktrace.factory.StacktraceParserComponentFactory;
import com.melnevo.index.stacktrace.parser.StacktraceParser;
import com.melnevo.index.stacktrace.tokenizer.StacktraceTokenizer;
import com.melnevo.index.stacktrace.tokenizer.token.IStacktraceToken;
import com.melnevo.index.stacktrace.visitor.UniformPathStacktraceVisitor;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.List;

import org.solmerio.lib.commons.function.FunctionWithException;

/**
 * Parses a stacktrace given as string into a {@link Stacktrace} component model
 * in a lexer/parser combination.
 */
public class StacktraceParserFacade {

	/**
	 * EnumSet iterates in ELanguage declaration order, so that order decides which language wins
	 * when more than one could parse the input.
	 */
	private static final EnumSet<ELanguage> SUPPORTED_LANGUAGES = EnumSet.of(ELanguage.JAVA, ELanguage.CS);

	public static Stacktrace parseStacktracePlainly(String input) throws StacktraceParser.StacktraceParserException {
		return parseStacktrace(input, stacktrace -> stacktrace);
	}

	public static Stacktrace parseStacktraceWithUniformPath(String input, PathLookupIndex pathLookupIndex)
			throws StacktraceParser.StacktraceParserException {

		// One visitor is built per call and reused by whichever language attempt succeeds.
		UniformPathStacktraceVisitor setUniformPathInStacktraceVisitor = new UniformPathStacktraceVisitor(pathLookupIndex);
		return parseStacktrace(input, stacktrace -> {
			setUniformPathInStacktraceVisitor.visit(stacktrace);
			return stacktrace;
		});
	}

	private static Stacktrace parseStacktrace(String input, FunctionWithException<Stacktrace, Stacktrace, StacktraceParser.StacktraceParserException> postProcessing) throws StacktraceParser.StacktraceParserException {
		for (ELanguage language : SUPPORTED_LANGUAGES) {
			try {
				StacktraceParserComponentFactory stacktraceParserFactory = chooseStacktraceParserFactory(language);
				StacktraceTokenizer tokenizer = stacktraceParserFactory.getTokenizer();
				StacktraceParser parser = stacktraceParserFactory.getParser();
				List<IStacktraceToken> tokens;
				try {
					tokens = tokenizer.getTokens(input);
				} catch (StacktraceTokenizer.StacktraceTokenizerException e) {
					// Wrapping the tokenizer failure as a parser exception lets the catch at the
					// end of this loop swallow it, so the next language is tried.
					StacktraceParser.StacktraceParserException stacktraceParserException = new StacktraceParser.StacktraceParserException(
							"Could not parse the input string: " + input + ".");
					stacktraceParserException.initCause(e);
					throw stacktraceParserException;
				}
				Stacktrace result = parser.parse(tokens);
				// A parser exception thrown by postProcessing is caught the same way, so the next
				// language is tried even after a successful parse.
				return postProcessing.apply(result);
			} catch (StacktraceParser.StacktraceParserException ignored) { }
		}
		// Reached only when every language failed; the individual causes are not attached.
		throw new StacktraceParser.StacktraceParserException("Stacktraces originating from this language are not yet supported.");
	}

	private static StacktraceParserComponentFactory chooseStacktraceParserFactory(ELanguage language) {
		StacktraceParserComponentFactory factory;
		switch( language ) {
			case JAVA:
				factory = new JavaStacktraceParserComponentFactory();
				break;
			case CS:
				factory = new CsStacktraceParserComponentFactory();
				break;
			// A language added to SUPPORTED_LANGUAGES needs a case here, because this exception is
			// not caught in parseStacktrace.
			default:
				throw new IllegalArgumentException(
						"No parser for " + language + " stacktraces is available.");
		}
		return factory;
	}

}
