package eu.galriro.check.framework.util.cpp;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.Locale;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for C/C++ checks. */
public class CppCheckUtils {

	/** The file extensions (without dot, lower case) of C/C++ header files, most common first. */
	public static final List<String> HEADER_EXTENSIONS = List.of("h", "hpp", "hxx", "hh", "h++", "inl", "ipp", "tpp");

	/** Constructor. */
	private CppCheckUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether the path has the extension of a header file (ignoring case). */
	public static boolean isHeaderFile(String uniformPath) {
		String extension = UniformPathUtils.getExtension(uniformPath);
		return extension != null && HEADER_EXTENSIONS.contains(extension.toLowerCase(Locale.ROOT));
	}

	/**
	 * Returns the location of the signature of the function entity: from its first token to the
	 * parenthesis closing its parameter list (the whole head if it has no parameter list).
	 */
	public static TextRegionLocation extractSignatureLocationFrom(String uniformPath, ShallowEntity function) {
		List<IToken> tokens = function.ownStartTokens();
		IToken first = tokens.getFirst();
		IToken last = tokens.getLast();
		int depth = 0;
		for (IToken token : tokens) {
			if (token.getType() == ETokenType.LPAREN) {
				depth++;
			} else if (token.getType() == ETokenType.RPAREN && --depth == 0) {
				last = token;
				break;
			}
		}
		return new TextRegionLocation(uniformPath, first.getOffset(), last.getEndOffset(), first.getLineNumber() + 1,
				last.getLineNumber() + 1);
	}
}
