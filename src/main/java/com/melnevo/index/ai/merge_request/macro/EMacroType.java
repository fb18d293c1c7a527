package com.melnevo.index.ai.merge_request.macro;

import com.melnevo.index.ai.merge_request.macro.expanders.AddedFindingsExpander;
import com.melnevo.index.ai.merge_request.macro.expanders.ChangesExpander;
import com.melnevo.index.ai.merge_request.macro.expanders.FileContentExpander;
import com.melnevo.index.ai.merge_request.macro.expanders.IssueDescriptionExpander;
import com.melnevo.index.ai.merge_request.macro.expanders.IssueTitleExpander;
import com.melnevo.index.ai.merge_request.macro.expanders.MacroExpanderBase;
import com.melnevo.index.ai.merge_request.macro.expanders.TestGapsExpander;
import com.melnevo.index.ai.merge_request.macro.expanders.TitleExpander;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jspecify.annotations.NullMarked;

/**
 * The macros that may be used in AI merge request prompts. A macro is written as {@code [name]} or, with a parameter,
 * {@code [name(parameter)]}, for example {@code [melnevo.merge-request.changes]} or
 * {@code [melnevo.merge-request.file(src/A.java)]}.
 */
@NullMarked
public enum EMacroType {

	/** The changes of the merge request as a diff against the merge base. */
	CHANGES("melnevo.merge-request.changes", EExpansionType.ATTACHMENT, new ChangesExpander()),

	/** The title of the merge request. */
	TITLE("melnevo.merge-request.title", EExpansionType.INLINE, new TitleExpander()),

	/** The title of the issue linked to the merge request. */
	ISSUE_TITLE("melnevo.merge-request.issue.title", EExpansionType.INLINE, new IssueTitleExpander()),

	/** The description of the issue linked to the merge request. */
	ISSUE_DESCRIPTION("melnevo.merge-request.issue.description", EExpansionType.ATTACHMENT,
			new IssueDescriptionExpander()),

	/** The findings added in the merge request. */
	ADDED_FINDINGS("melnevo.merge-request.findings.added", EExpansionType.ATTACHMENT, new AddedFindingsExpander()),

	/** The untested changed and added methods of the merge request. */
	TEST_GAPS("melnevo.merge-request.test-gaps", EExpansionType.ATTACHMENT, new TestGapsExpander()),

	/** The content of the file given as parameter, at the source head of the merge request. */
	FILE_CONTENT("melnevo.merge-request.file", EExpansionType.ATTACHMENT, new FileContentExpander());

	/** How the value of a macro is put into the prompt. */
	public enum EExpansionType {

		/** The value replaces the macro in the prompt text. */
		INLINE,

		/** The value is sent as an attachment and the macro is replaced by a reference to it. */
		ATTACHMENT
	}

	/** The macro types by their {@link #getMacroName() names}. */
	private static final Map<String, EMacroType> TYPES_BY_NAME = Arrays.stream(values())
			.collect(Collectors.toMap(EMacroType::getMacroName, Function.identity()));

	/** The name written between the brackets of the macro. */
	private final String macroName;

	/** How the value of the macro is put into the prompt. */
	private final EExpansionType expansionType;

	/** Computes the value of the macro. */
	private final MacroExpanderBase expander;

	EMacroType(String macroName, EExpansionType expansionType, MacroExpanderBase expander) {
		this.macroName = macroName;
		this.expansionType = expansionType;
		this.expander = expander;
	}

	/** Returns the name written between the brackets of the macro, e.g. {@code melnevo.merge-request.title}. */
	public String getMacroName() {
		return macroName;
	}

	/** Returns how the value of the macro is put into the prompt. */
	public EExpansionType getExpansionType() {
		return expansionType;
	}

	/** Returns the expander that computes the value of the macro. */
	public MacroExpanderBase getExpander() {
		return expander;
	}

	/** Returns the macro type with the given {@link #getMacroName() name}, if any. */
	public static Optional<EMacroType> fromMacroName(String macroName) {
		return Optional.ofNullable(TYPES_BY_NAME.get(macroName));
	}
}
