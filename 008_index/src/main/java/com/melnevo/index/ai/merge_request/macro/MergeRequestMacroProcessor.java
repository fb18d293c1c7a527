package com.melnevo.index.ai.merge_request.macro;

import com.melnevo.index.ai.merge_request.macro.MacroParser.ParsedMacro;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.SupplierWithException;

/**
 * Processes and expands macros in merge request descriptions.
 */
public class MergeRequestMacroProcessor {

	/**
	 * Expands all macros in the given description text and returns both the
	 * expanded prompt and the source head revision used for expansion.
	 * Expansion of inline macros happens in-place, others are appended as attachments.
	 * <p>
	 * This method returns both the expanded prompt and the source head revision
	 * from the {@link MacroExpansionContext} to ensure they stay in sync.
	 *
	 * @param promptText The original prompt text containing macros
	 * @param context    The context for evaluating macros
	 * @throws MacroExpansionException If validation or expansion fails
	 */
	public static ExpandedPromptWithSourceHead expandMacros(String promptText, MacroExpansionContext context)
			throws MacroExpansionException {
		// Macros are kept in the order the parser returns them. The reverse-order replacement in
		// assembleExpandedPrompt and the order of the attachments both rely on that order.
		List<ParsedMacro> macros = MacroParser.findMacros(promptText);
		// A set is enough here because preconditions only depend on which macro types occur, not
		// on how often they occur.
		Set<EMacroType> macroTypes = macros.stream().map(ParsedMacro::type).collect(Collectors.toSet());

		// Validate preconditions
		MacroExpansionPreconditionsChecker.validate(macroTypes, context);

		// Expand macros
		ExpandedPrompt expandedPrompt = expandAllMacros(promptText, macros, context);

		// Return both the prompt and the source head revision to keep them in sync
		return new ExpandedPromptWithSourceHead(
			expandedPrompt,
			context.getSourceHeadRevision()
		);
	}

	private static ExpandedPrompt expandAllMacros(
		String promptText,
		List<ParsedMacro> macros,
		MacroExpansionContext context
	) throws MacroExpansionException {
		// Every expansion is computed before the text is touched, so a failure in any macro aborts
		// the whole call and no partial prompt is built.
		PairList<ParsedMacro, IMacroExpansionResult> macrosWithResults = computeExpansionResults(macros, context);
		return assembleExpandedPrompt(promptText, macrosWithResults);
	}

	private static PairList<ParsedMacro, IMacroExpansionResult> computeExpansionResults(
		List<ParsedMacro> macros,
		MacroExpansionContext context
	) throws MacroExpansionException {
		// Holds one key per attachment already emitted. The first occurrence of a type and
		// parameter pair carries the content, and later ones become references.
		Set<String> seenAttachments = new LinkedHashSet<>();
		PairList<ParsedMacro, IMacroExpansionResult> results = new PairList<>();

		for (ParsedMacro macro : macros) {
			results.add(macro, computeMacroExpansionResult(macro, context, seenAttachments));
		}

		return results;
	}

	private static IMacroExpansionResult computeMacroExpansionResult(
		ParsedMacro macro,
		MacroExpansionContext context,
		Set<String> seenAttachments
	) throws MacroExpansionException {
		return switch (macro.type().getExpansionType()) {
			case INLINE -> new IMacroExpansionResult.InlineResult(expandMacro(macro, context));
			case ATTACHMENT -> {
				// Set.add returns false for a repeat, so a duplicate is rendered inline as a
				// reference and is never expanded again. This avoids a second load and a second
				// copy in the attachments.
				if (!seenAttachments.add(createAttachmentKey(macro))) {
					yield new IMacroExpansionResult.InlineResult(
						IMacroExpansionResult.AttachmentResult.formatReference(macro.type(), macro.parameter()));
				}
				yield IMacroExpansionResult.AttachmentResult.create(
					macro.type(),
					macro.parameter(),
					expandMacro(macro, context)
				);
			}
		};
	}

	private static String expandMacro(ParsedMacro macro, MacroExpansionContext context)
		throws MacroExpansionException {
		return runWithMacroContext(() -> macro.type().getExpander().expand(macro.parameter(), context), macro);
	}

	/**
	 * Wraps expander failures so the message names the macro text that failed, while the original
	 * exception is kept as the cause.
	 */
	private static String runWithMacroContext(SupplierWithException<String, MacroExpansionException> supplier,
											  ParsedMacro macro) throws MacroExpansionException {
		try {
			return supplier.get();
		} catch (MacroExpansionException e) {
			throw new MacroExpansionException(
				"Failed to process %s: %s".formatted(macro.fullText(), e.getMessage()),
				e
			);
		}
	}

	private static String createAttachmentKey(ParsedMacro macro) {
		String parameter = macro.parameter();
		// A null parameter yields just the type name, so "@X" and "@X()" only share a key if the
		// parser reports both with a null parameter.
		return macro.type().name() + (parameter != null ? ":" + parameter : "");
	}

	private static ExpandedPrompt assembleExpandedPrompt(
		String promptText,
		PairList<ParsedMacro, IMacroExpansionResult> macrosWithResults
	) {
		StringBuilder text = new StringBuilder(promptText);

		// Apply replacements in reverse order to preserve indices
		for (int i = macrosWithResults.size() - 1; i >= 0; i--) {
			ParsedMacro macro = macrosWithResults.getFirst(i);
			text.replace(macro.start(), macro.end(), macrosWithResults.getSecond(i).promptReplacement());
		}

		// Inline results, including duplicate attachment references, are filtered out here.
		// Attachments keep the order of their first occurrence in the prompt.
		List<String> attachments = macrosWithResults.getSecondList()
			.stream()
			.filter(result -> result instanceof IMacroExpansionResult.AttachmentResult)
			.map(attachmentResult -> ((IMacroExpansionResult.AttachmentResult) attachmentResult).formattedAttachment())
			.toList();

		return new ExpandedPrompt(text.toString(), attachments);
	}
}
