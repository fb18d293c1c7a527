/*
 * Converts Java stacktrace tokens from the tokenizer into stacktrace components: cause and initial
 * exceptions become ExceptionRepresentation, and frame lines become StackFrame. Each static method
 * checks the token's reported type, casts it to the matching token class and copies its fields
 * across. The methods share no state and can be called in any order.
 */
package com.melnevo.index.stacktrace.parser.util;

import com.melnevo.index.stacktrace.component.ExceptionRepresentation;
import com.melnevo.index.stacktrace.component.Location;
import com.melnevo.index.stacktrace.component.StackFrame;
import com.melnevo.index.stacktrace.tokenizer.EStacktraceTokenType;
import com.melnevo.index.stacktrace.tokenizer.token.IStacktraceToken;
import com.melnevo.index.stacktrace.tokenizer.token.java.JavaCauseExceptionToken;
import com.melnevo.index.stacktrace.tokenizer.token.java.JavaInitialExceptionToken;
import com.melnevo.index.stacktrace.tokenizer.token.java.JavaStackFrameToken;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Helper methods for creating stacktrace components from Java stacktrace
 * tokens.
 */
public class JavaStacktraceParserUtils {

	/** Creates an {@link ExceptionRepresentation} from the given token. */
	public static ExceptionRepresentation createCauseExceptionFromJavaToken(IStacktraceToken stacktraceToken) {
		CCSMAssert.isTrue(stacktraceToken.getTokenType() == EStacktraceTokenType.JAVA_CAUSE_EXCEPTION,
				"Expected token of type JAVA_CAUSE_EXCEPTION");
		// The cast relies on the enum pairing JAVA_CAUSE_EXCEPTION with JavaCauseExceptionToken.
		JavaCauseExceptionToken causeExceptionToken = (JavaCauseExceptionToken) stacktraceToken;

		String exceptionName = causeExceptionToken.getExceptionName();
		// Null when the line had no ": message" part, e.g. "Caused by: java.io.IOException".
		String exceptionMessage = causeExceptionToken.getExceptionMessage();
		return ExceptionRepresentation.newCauseException(exceptionName, exceptionMessage);
	}

	/** Creates an {@link ExceptionRepresentation} from the given token. */
	public static ExceptionRepresentation createInitialExceptionFromJavaToken(IStacktraceToken stacktraceToken) {
		CCSMAssert.isTrue(stacktraceToken.getTokenType() == EStacktraceTokenType.JAVA_INITIAL_EXCEPTION,
				"Expected token of type JAVA_INITIAL_EXCEPTION");
		JavaInitialExceptionToken initialExceptionToken = (JavaInitialExceptionToken) stacktraceToken;

		String exceptionMessage = initialExceptionToken.getExceptionMessage();
		String exceptionName = initialExceptionToken.getExceptionName();
		// Null unless the line began with an "Exception in thread \"name\" " prefix.
		String threadName = initialExceptionToken.getThreadName();
		// The message is read before the name, but the name is passed first to match the factory's
		// parameter order.
		return ExceptionRepresentation.newInitialException(exceptionName, exceptionMessage, threadName);
	}

	/** Creates a {@link StackFrame} from the given token. */
	public static StackFrame createStackFrameFromJavaToken(IStacktraceToken stacktraceToken) {
		CCSMAssert.isTrue(stacktraceToken.getTokenType() == EStacktraceTokenType.JAVA_STACK_FRAME,
				"Expected token of type JAVA_STACK_FRAME");
		JavaStackFrameToken javaStackFrameToken = (JavaStackFrameToken) stacktraceToken;
		String className = javaStackFrameToken.getClassName();
		String methodName = javaStackFrameToken.getMethodName();
		String fileName = javaStackFrameToken.getFileName();
		Integer lineNumber = javaStackFrameToken.getLineNumber();

		// Both are null when the parentheses held no "file.ext:line" part, e.g. "at a.B.c(Native
		// Method)", so no Location is built; "at a.B.c(B.java:12)" gives Location("B.java", 12).
		if (fileName != null && lineNumber != null) {
			return StackFrame.withLocation(className, methodName, new Location(fileName, lineNumber));
		} else {
			return StackFrame.withoutLocation(className, methodName);
		}
	}
}
