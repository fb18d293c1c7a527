/*
 * Returns the title of the merge request from the context, wrapped in double quotes; the macro
 * parameter is ignored, so every use yields the same text.
 */
package com.melnevo.index.ai.merge_request.macro.expanders;

import com.melnevo.index.ai.merge_request.macro.MacroExpansionContext;
import com.melnevo.index.ai.merge_request.macro.MacroExpansionException;
import com.melnevo.index.merge_request.MergeRequest;

import org.jspecify.annotations.Nullable;

/**
 * Expands {@code @Title} macros to the merge request title.
 */
public class TitleExpander extends MacroExpanderBase {

    @Override
    public String expand(@Nullable String parameter, MacroExpansionContext context) throws MacroExpansionException {
        MergeRequest mergeRequest = context.getMergeRequest();
        return '"' + mergeRequest.getTitle() + '"';
    }
}
