/*
 * Returns the stored text of one file, named by the macro parameter, as it exists at the source
 * head commit. The path is checked first. Then the "content" token element index is opened for
 * reading at that commit and the file is looked up. A missing entry or a storage failure becomes a
 * macro error.
 */
package com.melnevo.index.ai.merge_request.macro.expanders;

import com.melnevo.index.ai.merge_request.macro.MacroExpansionContext;
import com.melnevo.index.ai.merge_request.macro.MacroExpansionException;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.jspecify.annotations.Nullable;

/**
 * Expands {@code @FileContent} macros by returning the content of a file at a given path.
 */
public class FileContentExpander extends MacroExpanderBase {

    @Override
    public String expand(@Nullable String parameter, MacroExpansionContext context) throws MacroExpansionException {
        // Null, empty or whitespace-only paths such as "  " are rejected before any storage is
        // opened.
        if (parameter == null || parameter.isBlank()) {
            throw new MacroExpansionException("File path must be specified.");
        }

        return getFileContent(context, parameter);
    }

    private static String getFileContent(MacroExpansionContext context, String path) throws MacroExpansionException {
        try {
            CommitDescriptor sourceHead = context.getSourceHeadCommit();

            TokenElementIndex index = context
                    .getProjectStorageSystem()
                    .openProjectIndex(TokenElementIndex.class, "content", HistoryAccessOption.readCommit(sourceHead));

            TokenElementInfo tokenElement = index.getTokenElement(path);
            // A null lookup result means the index holds no entry for this exact path.
            if (tokenElement == null) {
                throw new MacroExpansionException(
                        "File not found at path '%s'. The file may not exist, may be binary, or may not be analyzed by Melnevo."
                                .formatted(path));
            }

            return tokenElement.getText();
        } catch (StorageException e) {
            // The path is included so the error names the file that failed.
            throw new MacroExpansionException("Failed to load file content for path: " + path, e);
        }
    }
}
