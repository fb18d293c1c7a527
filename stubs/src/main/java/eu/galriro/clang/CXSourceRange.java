// Stand-in for the libclang Java binding, handing on to org.bytedeco.llvm (JavaCPP presets for LLVM).
package eu.galriro.clang;

/** A range of the source of a translation unit. */
public class CXSourceRange {

	/** The wrapped range. */
	final org.bytedeco.llvm.clang.CXSourceRange range;

	CXSourceRange(org.bytedeco.llvm.clang.CXSourceRange range) {
		this.range = range;
	}
}
