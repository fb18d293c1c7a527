package eu.galriro.check.java.concurrency;

import static eu.galriro.check.framework.scanner.ETokenType.DOT;
import static eu.galriro.check.framework.scanner.ETokenType.IDENTIFIER;
import static eu.galriro.check.framework.scanner.ETokenType.LBRACE;
import static eu.galriro.check.framework.scanner.ETokenType.LPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.RBRACE;
import static eu.galriro.check.framework.scanner.ETokenType.RPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.SYNCHRONIZED;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.MatchGroupElement;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Contains utilities that aid in finding various implementations of critical
 * sections, a region of code where only one thread is allowed to access some
 * data at a time.
 */
public class JavaCriticalSectionUtils {

	/*
	 * Pattern: the synchronized keyword. For synchronized blocks, this can also
	 * be followed by something resembling an expression in parentheses. No such
	 * expression is allowed for synchronized methods.
	 *
	 * ({@value #SYNCHRONIZED_BLOCK_GROUP} is the block code including its
	 * braces)
	 */
	private static final int SYNCHRONIZED_BLOCK_GROUP = 0;
	/**
	 * Group 0 holds the braces too; callers strip the first and last token to get the body.
	 */
	private static final TokenPattern SYNCHRONIZED_BLOCK_PATTERN = new TokenPattern()
			.sequence(SYNCHRONIZED).skipNested(LPAREN, RPAREN, false).skipNested(LBRACE, RBRACE, false)
			.group(SYNCHRONIZED_BLOCK_GROUP);

	/*
	 * Pattern: calling lock().
	 * 
	 * ({@value #LOCK_OBJECT_GROUP} is the lock object, {@value #END_LOCK_GROUP}
	 * is where the critical section begins)
	 */
	private static final int LOCK_OBJECT_GROUP = 0, END_LOCK_GROUP = 1;
	/**
	 * Matches a bare identifier before the dot, so calls like this.lock.lock() or getLock().lock()
	 * are not recognised.
	 */
	private static final TokenPattern LOCK_CALL_PATTERN = new TokenPattern().sequence(IDENTIFIER).group(LOCK_OBJECT_GROUP)
			.sequence(DOT)
			// Only the most common locking methods are matched
			.alternative(TokenPattern.text("lock"), TokenPattern.text("lockInterruptibly"),
					TokenPattern.text("tryLock"))
			.skipNested(LPAREN, RPAREN, false).group(END_LOCK_GROUP);

	/*
	 * Pattern: calling unlock().
	 * 
	 * ({@value #BEGIN_UNLOCK_GROUP} is where the critical section ends)
	 */
	private static final int BEGIN_UNLOCK_GROUP = 0;
	/**
	 * Group 0 is only the receiver identifier, so it serves both as the lock name for pairing and
	 * as the token where the critical section ends.
	 */
	private static final TokenPattern UNLOCK_CALL_PATTERN = new TokenPattern().sequence(IDENTIFIER)
			.group(BEGIN_UNLOCK_GROUP).sequence(DOT).sequence(TokenPattern.text("unlock")).skipNested(LPAREN, RPAREN,
					false);

	/**
	 * Preconditions: the passed entity must be a method (the semantics of
	 * {@link EShallowEntityType#METHOD} are used).
	 * 
	 * <p>
	 * Returns the critical section of the given synchronized method as a
	 * singleton list (a list for consistency with the other methods of this
	 * class), or an empty list if the method is not synchronized.
	 */
	public static List<MatchGroupElement> getSynchronizedMethodCriticalSections(ShallowEntity method) {
		Preconditions.checkArgument(method.getType() == EShallowEntityType.METHOD);

		// Checked before reading start tokens, since a lambda's tokens would hide the enclosing
		// entity's modifiers.
		if ("lambda".equals(method.getSubtype())) {
			// lambdas are not allowed to be synchronized, and they obscure the
			// "ownStartTokens()" of the outer entity
			return Collections.emptyList();
		}

		List<IToken> startTokens = method.ownStartTokens();
		if (!TokenStreamUtils.contains(startTokens, SYNCHRONIZED)) {
			return Collections.emptyList();
		}

		// The body lies between the last start token and the first end token.
		List<IToken> endTokens = method.ownEndTokens();
		// Abstract or otherwise body-less forms still count as synchronized, yielding one empty
		// section rather than none.
		if (endTokens.isEmpty()) {
			// without end tokens the body cannot be determined; report an empty
			// critical section
			return Collections.singletonList(new MatchGroupElement(Collections.emptyList()));
		}

		List<IToken> methodTokens = method.includedTokens();
		IToken lastStartToken = CollectionUtils.getLast(startTokens);
		IToken firstEndToken = endTokens.get(0);
		MatchGroupElement criticalSection = new MatchGroupElement(
				methodTokens.subList(methodTokens.indexOf(lastStartToken) + 1, methodTokens.indexOf(firstEndToken)));

		return Collections.singletonList(criticalSection);
	}

	/**
	 * Preconditions: the passed entity must be a method (the semantics of
	 * {@link EShallowEntityType#METHOD} are used).
	 * 
	 * <p>
	 * Returns a list of all synchronized blocks in the given method. Note that
	 * the synchronization object is irrelevant to this method.
	 * 
	 * <p>
	 * Note that some "critical sections" may not be found because some edge
	 * cases of determining the inside of a block aren't handled correctly. This
	 * is a limitation of using a light java-like scanner for this
	 */
	public static List<MatchGroupElement> getSynchronizedBlockCriticalSections(ShallowEntity method) {
		Preconditions.checkArgument(method.getType() == EShallowEntityType.METHOD);

		// findAll over all included tokens also reports synchronized blocks nested in lambdas or
		// inner classes inside this method.
		List<TokenPatternMatch> synchronizedBlocks = SYNCHRONIZED_BLOCK_PATTERN.findAll(method.includedTokens());
		if (synchronizedBlocks.isEmpty()) {
			return Collections.emptyList();
		}

		List<MatchGroupElement> criticalSections = new ArrayList<>();
		for (TokenPatternMatch synchronizedBlock : synchronizedBlocks) {
			List<IToken> blockTokens = synchronizedBlock.groupTokens(SYNCHRONIZED_BLOCK_GROUP);
			// Drops the surrounding braces; an empty block "{}" gives an empty body.
			List<IToken> bodyTokens = blockTokens.subList(1, blockTokens.size() - 1);

			criticalSections.add(new MatchGroupElement(bodyTokens));
		}
		return criticalSections;
	}

	/**
	 * Preconditions: the passed entity must be a method (the semantics of
	 * {@link EShallowEntityType#METHOD} are used).
	 * 
	 * <p>
	 * Returns a list of all lock()-unlock() pairs in the given method, where
	 * the lock and unlock calls are performed on the same lock.
	 * 
	 * <p>
	 * Note that some lock()-unlock() pairs may not be found.
	 * 
	 * <p>
	 * Another "edge case" is if the lock used isn't a
	 * {@link java.util.concurrent.locks.Lock} but some class with a custom
	 * lock()/unlock() implementation that follows a similar API.
	 */
	public static List<MatchGroupElement> getLockUnlockCriticalSections(ShallowEntity method) {
		Preconditions.checkArgument(method.getType() == EShallowEntityType.METHOD);

		return getLockUnlockCriticalSections(method.includedTokens());
	}

	/**
	 * Variant of {@link #getLockUnlockCriticalSections(ShallowEntity)} that
	 * works directly on the tokens of a method.
	 * 
	 * <p>
	 * Has the same return value and limitations as the method it's used for.
	 */
	@VisibleForTesting
	static List<MatchGroupElement> getLockUnlockCriticalSections(List<IToken> methodTokens) {
		List<TokenPatternMatch> lockCalls = LOCK_CALL_PATTERN.findAll(methodTokens);
		if (lockCalls.isEmpty()) {
			return Collections.emptyList();
		}

		List<TokenPatternMatch> unlockCalls = UNLOCK_CALL_PATTERN.findAll(methodTokens);
		if (unlockCalls.isEmpty()) {
			return Collections.emptyList();
		}

		List<MatchGroupElement> criticalSections = new ArrayList<>();
		// Every lock call is paired with every later unlock on the same name, so two lock/unlock
		// pairs on one lock yield three sections, including one spanning both.
		for (TokenPatternMatch lockCall : lockCalls) {
			for (TokenPatternMatch unlockCall : unlockCalls) {
				// Safe to take the only element because each group is a single identifier token.
				IToken lockObject = Iterables.getOnlyElement(lockCall.groupTokens(LOCK_OBJECT_GROUP));
				IToken unlockObject = Iterables.getOnlyElement(unlockCall.groupTokens(BEGIN_UNLOCK_GROUP));
				// Pairing is by receiver text only, so distinct objects with the same variable
				// name are treated as one lock.
				if (lockObject.getOffset() > unlockObject.getOffset()
						|| !lockObject.getText().equals(unlockObject.getText())) {
					continue;
				}

				IToken lastLockToken = CollectionUtils.getLast(lockCall.groupTokens(END_LOCK_GROUP));
				IToken firstUnlockToken = unlockCall.groupTokens(BEGIN_UNLOCK_GROUP).get(0);

				MatchGroupElement criticalSection = new MatchGroupElement(
						methodTokens.subList(methodTokens.indexOf(lastLockToken) + 1, methodTokens.indexOf(firstUnlockToken)));
				criticalSections.add(criticalSection);
			}
		}
		return criticalSections;
	}
}
