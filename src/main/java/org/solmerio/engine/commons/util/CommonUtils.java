package org.solmerio.engine.commons.util;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Small helpers shared by the engine: membership tests, regular expressions and encodings. */
public class CommonUtils {

	private CommonUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether the value equals one of the given values ({@code null} equals {@code null}). */
	@SafeVarargs
	public static <T> boolean isOneOf(T value, T... values) {
		return isOneOf(value, Arrays.asList(values));
	}

	/** Returns whether the value equals one of the given values ({@code null} equals {@code null}). */
	public static <T> boolean isOneOf(T value, Collection<? extends T> values) {
		for (T candidate : values) {
			if (Objects.equals(value, candidate)) {
				return true;
			}
		}
		return false;
	}

	/** Compiles the given regular expression, reporting an invalid one as {@link SolmeRioException}. */
	public static Pattern compilePattern(String regex) throws SolmeRioException {
		try {
			return Pattern.compile(regex);
		} catch (PatternSyntaxException e) {
			throw new SolmeRioException("Invalid regular expression '" + regex + "': " + e.getDescription(), e);
		}
	}

	/**
	 * Returns the charset with the given name, reporting an unknown or illegal name as {@link SolmeRioException}.
	 */
	public static Charset obtainEncoding(String encodingName) throws SolmeRioException {
		try {
			return Charset.forName(encodingName);
		} catch (IllegalCharsetNameException | UnsupportedCharsetException e) {
			throw new SolmeRioException("Unsupported encoding: " + encodingName, e);
		}
	}
}
