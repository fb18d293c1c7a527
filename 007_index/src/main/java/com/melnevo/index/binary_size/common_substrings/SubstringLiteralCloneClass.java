package com.melnevo.index.binary_size.common_substrings;

/**
 * Represents a shared string literal between all files and classifies it in a
 * component. This does not represent the string cloned itself, since we might
 * not get strings from all files in 1 clone - however, only clones are found
 * where at least one file has the shared substring in their string literals.
 */
public record SubstringLiteralCloneClass(String architectureComponent, String clonedText) {
}
