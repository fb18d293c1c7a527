// Stand-in for the libclang Java binding, handing on to org.bytedeco.llvm (JavaCPP presets for LLVM).
package eu.galriro.clang;

import org.bytedeco.llvm.clang.CXClientData;
import org.bytedeco.llvm.clang.CXCursorVisitor;
import org.bytedeco.llvm.global.clang;

/** Calls of libclang that take Java callbacks. */
public final class ClangBinding {

	private ClangBinding() {
	}

	/**
	 * Visits the children of the cursor with the visitor ({@code clang_visitChildren}). A runtime
	 * exception thrown by the visitor stops the traversal and is thrown on from here.
	 */
	public static void visitChildren(CXCursor cursor, CursorVisitor visitor) {
		RuntimeException[] thrown = new RuntimeException[1];
		try (CXCursorVisitor callback = new CXCursorVisitor() {
			@Override
			public int call(org.bytedeco.llvm.clang.CXCursor child, org.bytedeco.llvm.clang.CXCursor parent,
					CXClientData clientData) {
				try {
					// The native cursors live only during the call, so the visitor gets copies.
					return visitor.visit(Clang.copy(child), Clang.copy(parent)).swigValue();
				} catch (RuntimeException e) {
					thrown[0] = e;
					return CXChildVisitResult.CXChildVisit_Break.swigValue();
				}
			}
		}) {
			clang.clang_visitChildren(cursor.cursor, callback, null);
		}
		if (thrown[0] != null) {
			throw thrown[0];
		}
	}
}
