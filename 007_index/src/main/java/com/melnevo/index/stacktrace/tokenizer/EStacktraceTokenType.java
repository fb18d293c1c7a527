package com.melnevo.index.stacktrace.tokenizer;

import com.melnevo.index.stacktrace.tokenizer.token.IStacktraceToken;
import com.melnevo.index.stacktrace.tokenizer.token.cs.CsEndOfExceptionToken;
import com.melnevo.index.stacktrace.tokenizer.token.cs.CsExceptionToken;
import com.melnevo.index.stacktrace.tokenizer.token.cs.CsStackFrameToken;
import com.melnevo.index.stacktrace.tokenizer.token.java.JavaCauseExceptionToken;
import com.melnevo.index.stacktrace.tokenizer.token.java.JavaInitialExceptionToken;
import com.melnevo.index.stacktrace.tokenizer.token.java.JavaMoreIdentifierToken;
import com.melnevo.index.stacktrace.tokenizer.token.java.JavaStackFrameToken;

import java.util.function.Function;
import java.util.regex.Matcher;

/**
 * Stacktrace token types.
 */
public enum EStacktraceTokenType {

	/**
	 * Token which represents the first line of a stacktrace which typically
	 * contains information about the initial exception followed by an
	 * arbitrary string.
	 */
	JAVA_INITIAL_EXCEPTION(JavaInitialExceptionToken.class,
			"(Exception in thread \\\"(?<threadName>[^\"]+)\\\" )?(?<exceptionName>[^\\s\\:]+)(\\: (?<exceptionMessage>.*))?",
			(Matcher matcher) -> {
				// Optional groups that did not take part in the match return null, so thread name
				// and message may be null here.
				String threadName = matcher.group("threadName");
				String exceptionName = matcher.group("exceptionName");
				String exceptionMessage = matcher.group("exceptionMessage");

				return new JavaInitialExceptionToken(exceptionName, exceptionMessage, threadName);
			}),

	/**
	 * Token which represents a line of a stacktrace which indicates an inner
	 * exception. A token of this type is typically followed by a
	 * {@link EStacktraceTokenType#JAVA_STACK_FRAME} or a new
	 * {@link EStacktraceTokenType#JAVA_CAUSE_EXCEPTION} token.
	 * <p>
	 * Example Java stacktrace:
	 *
	 * <pre>
	 * {@code
	 * java.lang.RuntimeException: This is a test 4
	 * 	at de.test.example.java.BExample.test4(BExample.java:34)
	 * 	at de.test.example.java.ClassWithSuperSuperClass.test1(ClassWithSuperSuperClass.java:20)
	 * Caused by: java.lang.RuntimeException: This is a test 5
	 * 	at de.test.example.java.BExample.test5(BExample.java:37)
	 * 	at de.test.example.java.BExample.test4(BExample.java:31)
	 * 	... 1 more
	 * }
	 * </pre>
	 * </p>
	 */
	JAVA_CAUSE_EXCEPTION(JavaCauseExceptionToken.class, "Caused by\\: (?<exceptionName>[^\\s\\:]+)(\\: (?<exceptionMessage>.*))?",
			(Matcher matcher) -> {
				// The message is null when the line is only "Caused by: Name" without a colon and
				// text.
				String exceptionName = matcher.group("exceptionName");
				String exceptionMessage = matcher.group("exceptionMessage");

				return new JavaCauseExceptionToken(exceptionName, exceptionMessage);
			}),

	/**
	 * Token which represents a line of a Java stacktrace which indicates a
	 * single stack frame. Typically, such a token is either preceded by an
	 * another token of the same type, a
	 * {@link EStacktraceTokenType#JAVA_INITIAL_EXCEPTION} or a
	 * {@link EStacktraceTokenType#JAVA_CAUSE_EXCEPTION}.
	 * <p>
	 * Example Java stacktrace:
	 * <p>
	 *
	 * <pre>
	 * {@code
	 * Exception in thread "OuterThread" Exception in thread "InnerThread" java.lang.NullPointerException: Some NPE occurred
	 * 	at de.example.test.TestStacktraceExampleArchiveOuter.throwNullPointer(TestStacktraceExampleArchiveOuter.java:168)
	 * Exception in thread "SubInnerThread" java.lang.RuntimeException: Some RTE occurred
	 * 	at de.example.test.TestStacktraceExampleArchiveInnerInner.throwRTE(TestStacktraceExampleArchiveInnerInner.java:186)
	 * }
	 * </pre>
	 * <p>
	 * A token which indicates a stack frame often is the last line within a
	 * stacktrace (even if multiple exceptions are nested within the stacktrace;
	 * see example above).
	 * </p>
	 */
	JAVA_STACK_FRAME(JavaStackFrameToken.class, "at (?<className>.+)\\.(?<methodName>.+)\\(((?<fileName>.+\\..+)\\:(?<lineNumber>[1-9][0-9]*)|(?<unknownSource>.*))\\)",
			(Matcher m) -> {
				String className = m.group("className");
				String methodName = m.group("methodName");
				String fileName = m.group("fileName");

				// Stays null for frames like "(Unknown Source)"; a digit string too long for an
				// int makes parseInt throw NumberFormatException.
				Integer lineNumber = null;
				if (m.group("lineNumber") != null) {
					lineNumber = Integer.parseInt(m.group("lineNumber"));
				}

				return new JavaStackFrameToken(className, methodName, fileName, lineNumber);
			}),

	/**
	 * Token which indicates that several lines of a stacktrace can be skipped
	 * since they are already contained in another token of type
	 * {@link EStacktraceTokenType#JAVA_STACK_FRAME}.
	 * <p>
	 * Example Java stacktrace:
	 * <p>
	 *
	 * <pre>
	 * {@code
	 * java.lang.RuntimeException: This is a test 5
	 * 	at de.test.example.java.BExample.test5(BExample.java:37)
	 * 	at de.test.example.java.BExample.test4(BExample.java:31)
	 * 	at de.test.example.java.ClassWithSuperSuperClass.test1(ClassWithSuperSuperClass.java:20)
	 * }
	 * </pre>
	 * <p>
	 * After the stack frame
	 *
	 * <pre>
	 * {@code
	 * at de.test.example.java.BExample.test4(BExample.java:31)
	 * }
	 * </pre>
	 * every other remaining stack frame is already included in another
	 * stacktrace
	 * within the stacktrace. the JVM outputs
	 * "..." as the {@link EStacktraceTokenType#JAVA_MORE_IDENTIFIER} token.
	 * </p>
	 */
	JAVA_MORE_IDENTIFIER(JavaMoreIdentifierToken.class, "\\.{3} (?<amount>[1-9][0-9]*) more",
			m -> {
				String amount = m.group("amount");
				return new JavaMoreIdentifierToken(amount);
			}),

	/**
	 * Token which represents the first line of a stacktrace which typically
	 * contains information about the initial exception followed by an
	 * arbitrary string. For some C# exception these types of tokens can occur
	 * multiple times within a stacktrace.
	 */
	CS_EXCEPTION(CsExceptionToken.class, "(?<name>.+?)\\: (?<message>.+)",
			m -> {
				String exceptionName = m.group("name");
				String exceptionMessage = m.group("message");
				return new CsExceptionToken(exceptionName, exceptionMessage);
			}),

	/**
	 * Token which represents a line of a C# stacktrace which indicates a stack
	 * frame.
	 * <p>
	 * Example C# stacktrace:
	 * <p>
	 *
	 * <pre>
	 * {@code
	 * Exception: Exception while calling 'BasicIndividualSearch.Tests.IndexStockData.IndexData': 'System.Collections.Generic.KeyNotFoundException: The given key was not present in the dictionary.
	 * 	at System.ThrowHelper.ThrowKeyNotFoundException()
	 * 	at System.Collections.Generic.Dictionary`2.get_Item(TKey key)
	 * 	at BasicIndividualSearch.Data.StockPriceData..ctor(StockData stockData, Int64 id) in D:\dev\products\search\BasicIndividualSearch\Data\StockPriceData.cs:line 23
	 * 	--- End of inner exception stack trace ---
	 * 	at BasicIndividualSearch.Data.StockPriceData..ctor(StockData stockData, Int64 id) in D:\dev\products\search\BasicIndividualSearch\Data\StockPriceData.cs:line 31
	 * 	at BasicIndividualSearch.IndexStockData.IndexDataQualityTestFixture..ctor(IIndexReader bisStockDataReader) in D:\dev\products\search\BasicIndividualSearch\Tests\IndexStockData.cs:line 67
	 * 	at BasicIndividualSearch.Tests.IndexStockData.IndexData() in D:\dev\products\search\BasicIndividualSearch\Tests\IndexStockData.cs:line 82'
	 * }
	 * </pre>
	 */
	CS_STACK_FRAME(CsStackFrameToken.class,
			"at (?<className>([^\\.]+\\.)*[^\\.]+)\\.\\.?(?<methodName>[^\\.]+)\\(.*\\) in (?<fileName>.+)\\:line (?<lineNumber>[1-9][0-9]*)",
			m -> {
				String className = m.group("className");
				String methodName = m.group("methodName");
				String fileName = m.group("fileName");
				Integer lineNumber = Integer.parseInt(m.group("lineNumber"));
				return new CsStackFrameToken(className, methodName, fileName, lineNumber);
			}),

	/**
	 * Indicates the end of an inner C# exception.
	 * <p>
	 * Example C# stacktrace:
	 * <p>
	 *
	 * <pre>
	 * {@code
	 * Exception: Exception while calling 'BasicIndividualSearch.Tests.IndexStockData.IndexData': 'System.Collections.Generic.KeyNotFoundException: The given key was not present in the dictionary.
	 * 	at System.ThrowHelper.ThrowKeyNotFoundException()
	 * 	at System.Collections.Generic.Dictionary`2.get_Item(TKey key)
	 * 	at BasicIndividualSearch.Data.StockPriceData..ctor(StockData stockData, Int64 id) in D:\dev\products\search\BasicIndividualSearch\Data\StockPriceData.cs:line 23
	 * 	--- End of inner exception stack trace ---
	 * 	at BasicIndividualSearch.Data.StockPriceData..ctor(StockData stockData, Int64 id) in D:\dev\products\search\BasicIndividualSearch\Data\StockPriceData.cs:line 31
	 * 	at BasicIndividualSearch.IndexStockData.IndexDataQualityTestFixture..ctor(IIndexReader bisStockDataReader) in D:\dev\products\search\BasicIndividualSearch\Tests\IndexStockData.cs:line 67
	 * 	at BasicIndividualSearch.Tests.IndexStockData.IndexData() in D:\dev\products\search\BasicIndividualSearch\Tests\IndexStockData.cs:line 82'
	 * }
	 * </pre>
	 */
	CS_END_OF_EXCEPTION(CsEndOfExceptionToken.class, "--- End of inner exception stack trace ---",
			m -> new CsEndOfExceptionToken());

	private final Class<? extends IStacktraceToken> tokenClass;
	private final String regularExpression;
	/**
	 * Typed by wildcard so each constant can supply a lambda returning its own token class.
	 */
	private final Function<Matcher, ? extends IStacktraceToken> tokenCreationFunction;

	/**
	 * Constructor.
	 *
	 * @param tokenClass            the token class which is represented by the
	 *                              given stacktrace token
	 * @param regularExpression     the regular expression which is used to
	 *                              identify the stacktrace token and which is
	 *                              used to obtain the information from
	 *                              stacktrace which represents the
	 *                              {@value tokenClass}
	 * @param tokenCreationFunction lambda which takes the matched stacktrace
	 *                              tokens and creates a
	 *                              {@value tokenClass} instance
	 */
	<T extends IStacktraceToken> EStacktraceTokenType(Class<T> tokenClass, String regularExpression,
													  Function<Matcher, T> tokenCreationFunction) {
		this.tokenClass = tokenClass;
		this.regularExpression = regularExpression;
		this.tokenCreationFunction = tokenCreationFunction;
	}

	/**
	 * Gets the regular expression.
	 */
	public String getRegularExpression() {
		return regularExpression;
	}

	/**
	 * Gets the token class.
	 */
	public Class<? extends IStacktraceToken> getTokenClass() {
		return tokenClass;
	}

	public Function<Matcher, ? extends IStacktraceToken> getTokenCreationFunction() {
		return tokenCreationFunction;
	}
}
