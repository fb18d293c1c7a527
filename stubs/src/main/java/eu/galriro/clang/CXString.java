// Stand-in for the libclang Java binding, handing on to org.bytedeco.llvm (JavaCPP presets for LLVM).
package eu.galriro.clang;

/**
 * A string returned by libclang. The native string is read and disposed when it is returned, so
 * this holds its Java copy.
 */
public class CXString {

	/** The text of the string. */
	final String text;

	CXString(String text) {
		this.text = text;
	}
}
