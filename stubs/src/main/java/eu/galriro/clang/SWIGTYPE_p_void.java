// Stand-in for the libclang Java binding, handing on to org.bytedeco.llvm (JavaCPP presets for LLVM).
package eu.galriro.clang;

import org.bytedeco.javacpp.Pointer;

/** An opaque libclang handle passed as {@code void *}, e.g. a {@code CXIndex} or a {@code CXFile}. */
public class SWIGTYPE_p_void {

	/** The wrapped native pointer. */
	final Pointer pointer;

	SWIGTYPE_p_void(Pointer pointer) {
		this.pointer = pointer;
	}
}
