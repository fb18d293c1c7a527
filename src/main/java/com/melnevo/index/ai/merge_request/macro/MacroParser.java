package com.melnevo.index.ai.merge_request.macro;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Finds the macros in an AI merge request prompt. A macro is written as {@code [melnevo.name]} or, with a parameter,
 * {@code [melnevo.name(parameter)]}. Other bracketed text is left alone.
 */
@NullMarked
public class MacroParser {

	/**
	 * Matches a macro: the name (group 1) starts with {@code melnevo.}, the optional parameter (group 2) is everything
	 * between the parentheses that directly precede the closing bracket.
	 */
	private static final Pattern MACRO_PATTERN = Pattern.compile("\\[(melnevo\\.[\\w.-]+)(?:\\((.*?)\\))?]");

	private MacroParser() {
		// static methods only
	}

	/**
	 * Returns the macros of the given prompt text, sorted by position and not overlapping.
	 *
	 * @throws MacroExpansionException if the text contains a macro whose name is unknown
	 */
	public static List<ParsedMacro> findMacros(String promptText) throws MacroExpansionException {
		List<ParsedMacro> macros = new ArrayList<>();
		Matcher matcher = MACRO_PATTERN.matcher(promptText);
		while (matcher.find()) {
			String fullText = matcher.group();
			EMacroType type = EMacroType.fromMacroName(matcher.group(1)).orElseThrow(
					() -> new MacroExpansionException("Unknown macro " + fullText));
			macros.add(new ParsedMacro(type, matcher.group(2), fullText, matcher.start(), matcher.end()));
		}
		return macros;
	}

	/**
	 * One macro occurrence in a prompt text.
	 *
	 * @param type      the type of the macro
	 * @param parameter the text between the parentheses, or null if the macro has no parentheses
	 * @param fullText  the macro as written in the prompt, including the brackets
	 * @param start     the offset of the opening bracket in the prompt text
	 * @param end       the offset after the closing bracket in the prompt text
	 */
	public record ParsedMacro(EMacroType type, @Nullable String parameter, String fullText, int start, int end) {
	}
}
