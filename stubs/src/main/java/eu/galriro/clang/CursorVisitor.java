// Stand-in for the libclang Java binding, handing on to org.bytedeco.llvm (JavaCPP presets for LLVM).
package eu.galriro.clang;

/** A visitor of cursors, called by {@link ClangBinding#visitChildren(CXCursor, CursorVisitor)}. */
public abstract class CursorVisitor {

	/** Visits a cursor below its parent and tells how the traversal goes on. */
	public abstract CXChildVisitResult visit(CXCursor cursor, CXCursor parent);
}
