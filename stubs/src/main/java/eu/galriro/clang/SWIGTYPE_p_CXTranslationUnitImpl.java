// Stand-in for the libclang Java binding, handing on to org.bytedeco.llvm (JavaCPP presets for LLVM).
package eu.galriro.clang;

import org.bytedeco.llvm.clang.CXTranslationUnit;

/** A libclang translation unit handle ({@code CXTranslationUnit}). */
public class SWIGTYPE_p_CXTranslationUnitImpl {

	/** The wrapped translation unit. */
	final CXTranslationUnit translationUnit;

	SWIGTYPE_p_CXTranslationUnitImpl(CXTranslationUnit translationUnit) {
		this.translationUnit = translationUnit;
	}
}
