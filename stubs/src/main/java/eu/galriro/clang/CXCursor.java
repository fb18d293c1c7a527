// Stand-in for the libclang Java binding, handing on to org.bytedeco.llvm (JavaCPP presets for LLVM).
package eu.galriro.clang;

/** A libclang cursor: a node of the AST of a translation unit. */
public class CXCursor {

	/** The wrapped cursor, a copy owned by this object. */
	final org.bytedeco.llvm.clang.CXCursor cursor;

	CXCursor(org.bytedeco.llvm.clang.CXCursor cursor) {
		this.cursor = cursor;
	}

	/** Returns the kind of the cursor. */
	public CXCursorKind getKind() {
		return CXCursorKind.swigToEnum(cursor.kind());
	}
}
