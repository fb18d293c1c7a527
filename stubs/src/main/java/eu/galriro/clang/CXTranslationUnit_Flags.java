// Stand-in for the libclang Java binding, handing on to org.bytedeco.llvm (JavaCPP presets for LLVM).
package eu.galriro.clang;

/** Options for parsing a translation unit. */
public enum CXTranslationUnit_Flags {

	/** Goes on parsing after fatal errors, such as an include file that is not found. */
	CXTranslationUnit_KeepGoing(org.bytedeco.llvm.global.clang.CXTranslationUnit_KeepGoing);

	private final int swigValue;

	CXTranslationUnit_Flags(int swigValue) {
		this.swigValue = swigValue;
	}

	/** Returns the libclang value. */
	public final int swigValue() {
		return swigValue;
	}
}
