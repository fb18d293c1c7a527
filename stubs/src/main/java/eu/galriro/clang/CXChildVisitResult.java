// Stand-in for the libclang Java binding, handing on to org.bytedeco.llvm (JavaCPP presets for LLVM).
package eu.galriro.clang;

/** What a cursor visitor tells libclang to do next. */
public enum CXChildVisitResult {

	/** Stops the traversal. */
	CXChildVisit_Break(0),

	/** Goes on with the next sibling, without visiting the children of the cursor. */
	CXChildVisit_Continue(1),

	/** Visits the children of the cursor. */
	CXChildVisit_Recurse(2);

	private final int swigValue;

	CXChildVisitResult(int swigValue) {
		this.swigValue = swigValue;
	}

	/** Returns the libclang value. */
	public final int swigValue() {
		return swigValue;
	}
}
