package eu.galriro.check.framework.util.abap;

import com.melnevo.index.metadata.abap.AbapFileMetadata;

import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.phase.ITokenElementContext;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for ABAP checks. */
public class AbapCheckUtils {

	/**
	 * The subtypes of the event blocks among the method entities, e.g. "start-of-selection" or
	 * "at selection-screen".
	 */
	public static final Set<String> EVENT_TYPES;

	static {
		Set<String> eventTypes = new HashSet<>(Set.of("initialization", "start-of-selection", "end-of-selection",
				"top-of-page", "end-of-page", "load-of-program", "at selection-screen", "at line-selection",
				"at user-command"));
		for (int key = 1; key <= 24; key++) {
			eventTypes.add("at pf%02d".formatted(key));
		}
		EVENT_TYPES = Set.copyOf(eventTypes);
	}

	/**
	 * Matches the comment line a function module's source starts its parameter comment with if
	 * the function module is remote-enabled, e.g. {@code *"*"Remote-Enabled Module:}.
	 */
	private static final Pattern RFC_META_COMMENT_PATTERN = Pattern.compile("^\\s*\\*\"\\*\"\\s*(Remote|RFC)",
			Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

	/** Constructor. */
	private AbapCheckUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns whether the entity is a call of a function module with one of the given names
	 * ("CALL FUNCTION 'NAME'").
	 */
	public static boolean isFunctionCallOfAny(ShallowEntity entity, String... functionNames) {
		return AbapMethodCallRecognizer.parseFunctionCall(entity.includedTokens())
				.map(call -> List.of(functionNames).contains(call.getFunctionName())).orElse(false);
	}

	/**
	 * Returns the code of the start tokens of the statement with each run of whitespace (including
	 * line breaks) replaced by a single blank.
	 */
	public static String getNormalizedStartTokensText(ShallowEntity statement, ITokenElementContext context) {
		List<IToken> tokens = statement.ownStartTokens();
		if (tokens.isEmpty()) {
			return "";
		}
		String text = context.getTextContent(ECodeViewOption.ETextViewOption.FILTERED_CONTENT);
		String code = text.substring(tokens.getFirst().getOffset(), tokens.getLast().getEndOffset() + 1);
		return code.replaceAll("\\s+", " ").trim();
	}

	/**
	 * Returns whether the file of the context is remote-enabled (RFC), according to its metadata or
	 * to the comment of a remote-enabled function module in its code.
	 */
	public static boolean isRfcEnabled(ITokenElementContext context) {
		if (context.getMetadataOfType(AbapFileMetadata.class).map(AbapFileMetadata::isRfcEnabled).orElse(false)) {
			return true;
		}
		return hasMetaCommentForRfcEnablement(
				context.getTextContent(ECodeViewOption.ETextViewOption.UNFILTERED_CONTENT));
	}

	/**
	 * Returns whether the code contains the comment line that marks the parameters of a
	 * remote-enabled function module (such as {@code *"*"Remote-Enabled Module:}).
	 */
	public static boolean hasMetaCommentForRfcEnablement(String fileContents) {
		return RFC_META_COMMENT_PATTERN.matcher(fileContents).find();
	}
}
