// Stand-in for the libclang Java binding, handing on to org.bytedeco.llvm (JavaCPP presets for LLVM).
package eu.galriro.clang;

/** A libclang type. */
public class CXType {

	/** The wrapped type. */
	final org.bytedeco.llvm.clang.CXType type;

	CXType(org.bytedeco.llvm.clang.CXType type) {
		this.type = type;
	}

	/** Returns the kind of the type. */
	public CXTypeKind getKind() {
		return CXTypeKind.swigToEnum(type.kind());
	}
}
