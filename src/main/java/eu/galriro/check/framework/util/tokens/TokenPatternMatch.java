package eu.galriro.check.framework.util.tokens;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A match of a {@link TokenPattern} in a token list: the matched range and the groups recorded by
 * {@link TokenPattern#group(int)}. A group holds one {@link MatchGroupElement} for each time its
 * part matched at least one token, in the order of the matches.
 */
public class TokenPatternMatch {

	/** The token list the pattern was matched against. */
	private final List<IToken> tokens;

	/** The index of the first matched token. */
	private final int startIndex;

	/** The index after the last matched token. */
	private final int endIndex;

	/** The recorded group entries, in the order they were recorded. */
	private final List<TokenPatternBase.GroupEntry> groupEntries;

	/** Constructor. */
	TokenPatternMatch(List<IToken> tokens, int startIndex, int endIndex, TokenPatternBase.@Nullable GroupEntry groups) {
		this.tokens = tokens;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		List<TokenPatternBase.GroupEntry> entries = new ArrayList<>();
		for (TokenPatternBase.GroupEntry entry = groups; entry != null; entry = entry.previous()) {
			entries.add(entry);
		}
		this.groupEntries = entries.reversed();
	}

	/** Returns the index of the first matched token in the matched token list. */
	public int getStartIndex() {
		return startIndex;
	}

	/** Returns the index after the last matched token in the matched token list. */
	public int getEndIndex() {
		return endIndex;
	}

	/** Returns the matched tokens. */
	public List<IToken> getMatchedTokens() {
		return tokens.subList(startIndex, endIndex);
	}

	/** Returns whether the group has at least one element. */
	public boolean hasGroup(int groupIndex) {
		return groupEntries.stream().anyMatch(entry -> entry.groupIndex() == groupIndex);
	}

	/** Returns the elements of the group (empty if the group never matched). */
	public List<MatchGroupElement> getMatchGroup(int groupIndex) {
		List<MatchGroupElement> elements = new ArrayList<>();
		for (TokenPatternBase.GroupEntry entry : groupEntries) {
			if (entry.groupIndex() == groupIndex) {
				elements.add(new MatchGroupElement(tokens.subList(entry.start(), entry.end())));
			}
		}
		return elements;
	}

	/** Returns the tokens of all elements of the group. */
	public List<IToken> groupTokens(int groupIndex) {
		List<IToken> result = new ArrayList<>();
		for (int index : groupIndices(groupIndex)) {
			result.add(tokens.get(index));
		}
		return result;
	}

	/**
	 * Returns the indices (in the matched token list) of the tokens of all elements of the group.
	 */
	public List<Integer> groupIndices(int groupIndex) {
		List<Integer> result = new ArrayList<>();
		for (TokenPatternBase.GroupEntry entry : groupEntries) {
			if (entry.groupIndex() == groupIndex) {
				for (int i = entry.start(); i < entry.end(); i++) {
					result.add(i);
				}
			}
		}
		return result;
	}

	/** Returns the concatenated texts of all tokens of the group ("" if the group never matched). */
	public String groupString(int groupIndex) {
		return TokenStreamTextUtils.concatTokenTexts(groupTokens(groupIndex));
	}

	/** Returns for each element of the group the concatenated texts of its tokens. */
	public List<String> groupTexts(int groupIndex) {
		return getMatchGroup(groupIndex).stream().map(MatchGroupElement::concatTokenTexts).toList();
	}

	/** Returns the tokens of the given group of all the matches, in the order of the matches. */
	public static List<IToken> getAllTokens(Collection<TokenPatternMatch> matches, int groupIndex) {
		List<IToken> result = new ArrayList<>();
		for (TokenPatternMatch match : matches) {
			result.addAll(match.groupTokens(groupIndex));
		}
		return result;
	}

	/** Returns the matched tokens' texts. */
	@Override
	public String toString() {
		return TokenStreamTextUtils.concatTokenTexts(getMatchedTokens(), " ");
	}
}
