// Stand-in for the libclang Java binding, handing on to org.bytedeco.llvm (JavaCPP presets for LLVM).
package eu.galriro.clang;

/** A libclang lexical token of a translation unit. */
public class CXToken {

	/** The wrapped token, a copy owned by this object. */
	final org.bytedeco.llvm.clang.CXToken token;

	CXToken(org.bytedeco.llvm.clang.CXToken token) {
		this.token = token;
	}
}
