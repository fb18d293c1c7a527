// Stand-in for the libclang Java binding, handing on to org.bytedeco.llvm (JavaCPP presets for LLVM).
package eu.galriro.clang;

/** A location in the source of a translation unit. */
public class CXSourceLocation {

	/** The wrapped location. */
	final org.bytedeco.llvm.clang.CXSourceLocation location;

	CXSourceLocation(org.bytedeco.llvm.clang.CXSourceLocation location) {
		this.location = location;
	}
}
