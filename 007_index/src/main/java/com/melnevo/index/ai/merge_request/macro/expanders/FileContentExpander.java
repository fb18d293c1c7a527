/*
 * Returns the full text of one file, read from the content index at the source branch head commit.
 * The file path comes from the macro parameter. A null or blank path, a path with no entry in the
 * index, and storage errors all end in a MacroExpansionException.
 */
package com.melnevo.index.ai.merge_request.macro.expanders;

import com.melnevo.index.ai.merge_request.macro.MacroExpansionContext;
import com.melnevo.index.ai.merge_request.macro.MacroExpansionException;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Expander for the file content macro.
 * <p>
 * Loads the full content of a file from the source branch index. The file path is specified as a parameter.
 */
@NullMarked
public class FileContentExpander extends MacroExpanderBase {

	@Override
	public String expand(@Nullable String parameter, MacroExpansionContext context) throws MacroExpansionException {
		// Whitespace-only paths are rejected along with null, so no blank path is ever looked up
		// in the index.
		if (parameter == null || parameter.isBlank()) {
			throw new MacroExpansionException("File path must be specified.");
		}

		return getFileContent(context, parameter);
	}

	private static String getFileContent(MacroExpansionContext context, String path) throws MacroExpansionException {
		try {
			CommitDescriptor sourceHead = context.getSourceHeadCommit();
			// The index is opened for reading at the source head commit, so the content reflects
			// the source branch rather than the merge base.
			TokenElementIndex index = context.getProjectStorageSystem().openProjectIndex(TokenElementIndex.class,
					"content", HistoryAccessOption.readCommit(sourceHead));

			TokenElementInfo tokenElement = index.getTokenElement(path);
			// A null lookup result is reported with the path in its message. This exception is not
			// a StorageException, so it leaves the method without being rewrapped by the catch
			// below.
			if (tokenElement == null) {
				throw new MacroExpansionException(
						"File not found at path '%s'. The file may not exist, may be binary, or may not be analyzed by Melnevo."
								.formatted(path));
			}

			return tokenElement.getText();
		} catch (StorageException e) {
			throw new MacroExpansionException("Failed to load file content for path: " + path, e);
		}
	}
}
