package com.melnevo.index.code_change;

import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.testgap.MethodInfoIndex;

import java.util.Objects;

import org.solmerio.engine.index.shared.CommitDescriptor;

/** A container for the project indices at a given commit. */
final class IndexContainer {

	/** The token content index. */
	private final TokenElementIndex contentIndex;

	/** The change index. */
	private final CodeChangeIndex codeChangeIndex;

	/** The method info index. */
	private final MethodInfoIndex methodInfoIndex;

	/**
	 * The commit for which the information from the index is returned.
	 */
	private final CommitDescriptor commit;

	/**
	 * Constructor for a given commit.
	 */
	public IndexContainer(CommitDescriptor commit, TokenElementIndex contentIndex, CodeChangeIndex codeChangeIndex,
			MethodInfoIndex methodInfoIndex) {
		this.commit = commit;
		this.contentIndex = contentIndex;
		this.codeChangeIndex = codeChangeIndex;
		this.methodInfoIndex = methodInfoIndex;
	}

	/** See {@link #contentIndex}. */
	public TokenElementIndex getContentIndex() {
		return contentIndex;
	}

	/** See {@link #codeChangeIndex}. */
	public CodeChangeIndex getCodeChangeIndex() {
		return codeChangeIndex;
	}

	/** See {@link #methodInfoIndex}. */
	public MethodInfoIndex getMethodInfoIndex() {
		return methodInfoIndex;
	}

	/** Returns the {@link #commit}. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** We consider two {@link IndexContainer} equal iff defined on the same commit. */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o instanceof IndexContainer) {
			IndexContainer that = (IndexContainer) o;
			return Objects.equals(commit, that.commit);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(commit);
	}

	@Override
	public String toString() {
		// Throws a NullPointerException when commit is null, although equals and hashCode allow
		// it.
		return "IndexContainer @ " + commit.toString();
	}
}
