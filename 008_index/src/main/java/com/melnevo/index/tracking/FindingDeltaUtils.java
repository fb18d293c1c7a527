package com.melnevo.index.tracking;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Utilities to process delta ingests.
 */
public final class FindingDeltaUtils {

    /**
     * Returns the finding message normalized for comparison. By default only regular letters are
     * kept and lower-cased. Some special findings keep their message unchanged, and for Simulink
     * findings code blocks in backticks are kept as they are.
     */
    public static String getNormalizedFindingMessage(IndexFinding finding) {
        // A null message normalizes to the empty string, so all findings without a message compare
        // as equal.
        String message = finding.getMessage();
        if (message == null) {
            return "";
        }

        // Skipping must be checked before the Simulink branch, because architecture and review
        // findings keep their exact text even when they carry a qualified-name location.
        if (shouldSkipMessageNormalization(finding)) {
            return message;
        }

        if (shouldNormalizeNonCodeMessagePart(finding)) {
            return normalizeNonCodeMessagePart(finding.getMessage());
        } else {
            return normalizeMessagePart(message);
        }
    }

    /**
     * Keeps only ASCII letters; digits, spaces, punctuation and non-ASCII letters are dropped. For
     * example "Line 12 too long!" becomes "linetoolong".
     */
    private static String normalizeMessagePart(String messagePart) {
        StringBuilder result = new StringBuilder(messagePart.length());
        for (int i = 0; i < messagePart.length(); i++) {
            char c = messagePart.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                result.append(c);
            }
        }
        return result.toString().toLowerCase();
    }

    private static boolean shouldNormalizeNonCodeMessagePart(IndexFinding finding) {
        return isSimulinkFinding(finding) && !isFromExternalUpload(finding);
    }

    /**
     * Normalizes only the non-code parts of the message. The message is split into two kinds of parts:
     * <p>
     * 1. Words: all text outside of code blocks, which is normalized.
     * 2. Code blocks: whenever inside the message we see one or more backticks followed
     * by equally many closing backticks, the content including the backticks is kept unchanged.
     * <p>
     * If an opening backtick sequence has no matching closing sequence, the message is returned unchanged.
     */
    @VisibleForTesting
    static String normalizeNonCodeMessagePart(String message) {
        StringBuilder builder = new StringBuilder();

        int currentIndex = 0;
        int nextBacktickIndex;
        // Each pass consumes one leading text part plus one complete backtick block, so
        // currentIndex always lands just after a closing sequence.
        while ((nextBacktickIndex = message.indexOf('`', currentIndex)) != -1) {
            // First, append the non-code part leading up to the next potential pseudocode
            String nonCodePart = message.substring(currentIndex, nextBacktickIndex);
            builder.append(FindingDeltaUtils.normalizeMessagePart(nonCodePart));

            // The run length selects the closing delimiter, so "``a`b``" is one block whose
            // content contains a single backtick.
            int numberOfOpeningBackticks = countConsecutiveCharsFrom(message, nextBacktickIndex, '`');
            // The search starts after the whole opening run, so the opening backticks can never
            // match as their own closing sequence.
            int indexOfClosingSequence = message.indexOf(StringUtils.fillString(numberOfOpeningBackticks, '`'), nextBacktickIndex + numberOfOpeningBackticks);
            if (indexOfClosingSequence == -1) {
                // An unmatched opening run returns the raw message, not a partial normalization,
                // so the already-built prefix is discarded.
                return message;
            }
            int indexAfterBacktickClosing = indexOfClosingSequence + numberOfOpeningBackticks;

            // The block is copied verbatim including its delimiters. For "Use `x+1` here", the
            // result is "use`x+1`here".
            builder.append(message, nextBacktickIndex, indexAfterBacktickClosing);
            currentIndex = indexAfterBacktickClosing;
        }
        // Last, append the remaining non-pseudocode part
        String remainingMessage = message.substring(currentIndex);
        builder.append(FindingDeltaUtils.normalizeMessagePart(remainingMessage));

        return builder.toString();
    }

    /**
     * Returns the length of the run of matchingChar starting at from, or 0 when from is past the
     * end.
     */
    private static int countConsecutiveCharsFrom(String input, int from, char matchingChar) {
        if (from >= input.length()) {
            return 0;
        }
        for (int i = from; i < input.length(); i++) {
            if (input.charAt(i) != matchingChar) {
                return i - from;
            }
        }
        return input.length() - from;
    }

    /**
     * Architecture conformance and code review findings keep their message, as do externally
     * uploaded non-Simulink findings with a file-level location.
     */
    private static boolean shouldSkipMessageNormalization(IndexFinding finding) {
        // Architecture and review findings are checked first, so they keep their message whatever
        // their location type.
        if ((isArchitectureFinding(finding) || isReviewFinding(finding))) {
            return true;
        } else if (isSimulinkFinding(finding)) {
            return false;
        } else {
            return isFromExternalUpload(finding) && hasFileLevelLocation(finding);
        }
    }

    private static boolean isArchitectureFinding(IndexFinding finding) {
        // An exact, case-sensitive group-name match; a null group name would throw here.
        return finding.getGroupName().equals("Architecture Conformance");
    }

    private static boolean isReviewFinding(IndexFinding finding) {
        return finding.getGroupName().equals("Code review");
    }

    private static boolean isSimulinkFinding(IndexFinding finding) {
        return finding.getLocation() instanceof QualifiedNameLocation;
    }

    private static boolean isFromExternalUpload(IndexFinding finding) {
        // A finding is treated as externally uploaded exactly when it is not real-time.
        return !finding.isRealTime();
    }

    /** A finding has a file-level location if its location is exactly an {@link ElementLocation} and not a subclass of it. */
    private static boolean hasFileLevelLocation(IndexFinding finding) {
        ElementLocation location = finding.getLocation();
        // An exact class comparison, so subclasses of ElementLocation such as region-based
        // locations do not count as file-level.
        return location.getClass().equals(ElementLocation.class);
    }

    private FindingDeltaUtils() {
        throw new UtilsInstantiationNotSupportedException();
    }
}
