/*
 * Checks every external form of a commit descriptor: the three binary key layouts and their
 * readers, the `@` string form, the colon service-call form, JSON, and the natural and
 * timestamp-only orderings. The shared commit on branch `fix:a@b` contains both separators, so
 * each round trip must read the branch name back without splitting it at a separator. Head,
 * branch-root and unbranched descriptors are run through the same paths, because they use special
 * timestamp or branch values.
 */
package org.solmerio.engine.index.shared;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/** Tests the key and string formats and the ordering of {@link CommitDescriptor}. */
class CommitDescriptorTest {

	/** A commit on a branch whose name contains all separators of the string formats. */
	private static final CommitDescriptor ODD_BRANCH_COMMIT = new CommitDescriptor("fix:a@b", 1601637680000L);

	/** Tests the binary keys. */
	@Nested
	class Keys {

		@Test
		void branchTimestampKeyIsBranchBytesThenBigEndianTimestamp() {
			// 258 is 0x0102, so the eight big-endian timestamp bytes end in 1, 2 and sit directly
			// after the UTF-8 bytes of the branch.
			byte[] key = new CommitDescriptor("ab", 258).toBranchTimestampKey();
			assertArrayEquals(new byte[] { 'a', 'b', 0, 0, 0, 0, 0, 0, 1, 2 }, key);
		}

		@Test
		void branchTimestampKeyWithSeparatorPutsSeparatorBetween() {
			byte[] key = new CommitDescriptor("ab", 258).toBranchTimestampKeyWithSeparator();
			// The three bytes 1, 2, 1 between the branch bytes and the timestamp bytes are what
			// this key adds over the plain branch-timestamp key.
			assertArrayEquals(new byte[] { 'a', 'b', 1, 2, 1, 0, 0, 0, 0, 0, 0, 1, 2 }, key);
		}

		@Test
		void timestampBranchKeyIsTimestampThenBranchBytes() {
			byte[] key = new CommitDescriptor("ab", 258).toTimestampBranchKey();
			// This is the same eight-byte timestamp as in the branch-timestamp key, but it comes
			// first, so keys of this layout group by timestamp before branch.
			assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 0, 1, 2, 'a', 'b' }, key);
		}

		@Test
		void keysRoundTrip() {
			// The four cases cover a branch name with separator characters, a name whose UTF-8
			// bytes are multi-byte, a head descriptor and an unbranched one with a null branch.
			for (CommitDescriptor commit : List.of(ODD_BRANCH_COMMIT, new CommitDescriptor("\u00e4\u20ac", 0),
					CommitDescriptor.latestOnBranch("main"), CommitDescriptor.createUnbranchedDescriptor(7))) {
				assertEquals(commit, CommitDescriptor.fromBranchTimestampKey(commit.toBranchTimestampKey()));
				assertEquals(commit, CommitDescriptor
						.fromBranchTimestampKeyWithSeparator(commit.toBranchTimestampKeyWithSeparator()));
				assertEquals(commit, CommitDescriptor.fromTimestampBranchKey(commit.toTimestampBranchKey()));
			}
		}

		@Test
		void unbranchedDescriptorHasEmptyBranchPart() {
			CommitDescriptor unbranched = CommitDescriptor.createUnbranchedDescriptor(5);
			// An unbranched descriptor adds no branch bytes, so its key is exactly the eight
			// timestamp bytes, and reading those back gives a null branch again.
			assertEquals(Long.BYTES, unbranched.toTimestampBranchKey().length);
			assertNull(CommitDescriptor.fromTimestampBranchKey(unbranched.toTimestampBranchKey()).getBranchName());
		}

		@Test
		void branchTimestampKeysOfOneBranchSortByTimestamp() {
			byte[] earlier = new CommitDescriptor("main", 1000).toBranchTimestampKey();
			byte[] later = new CommitDescriptor("main", 256_000).toBranchTimestampKey();
			// 1000 is 0x03E8 and 256000 is 0x03E800, so the first differing byte is 0 against 3,
			// and the byte order matches the numeric order.
			assertTrue(Arrays.compareUnsigned(earlier, later) < 0);
		}

	}

	/** Tests the string formats. */
	@Nested
	class Strings {

		@Test
		void toStringSeparatesBranchAndTimestampWithAt() {
			// A branch is written before `@`, while an unbranched descriptor prints only its
			// timestamp.
			assertEquals("main@123", new CommitDescriptor("main", 123).toString());
			assertEquals("123", CommitDescriptor.createUnbranchedDescriptor(123).toString());
		}

		@Test
		void stringRepresentationRoundTrips() {
			for (CommitDescriptor commit : List.of(ODD_BRANCH_COMMIT, CommitDescriptor.latestOnBranch("main"),
					CommitDescriptor.createUnbranchedDescriptor(42))) {
				// Parsing must still find the timestamp and the full branch name although
				// `fix:a@b` itself contains `@`.
				assertEquals(commit, CommitDescriptor.fromStringRepresentation(commit.toString()));
			}
		}

		@Test
		void serviceCallFormatUsesColonAndHead() {
			// A branch is written before a colon, and a head commit shows `HEAD` instead of its
			// timestamp.
			assertEquals("main:123", new CommitDescriptor("main", 123).toServiceCallFormat());
			assertEquals("main:HEAD", CommitDescriptor.latestOnBranch("main").toServiceCallFormat());
			// An unbranched descriptor with timestamp Long.MAX_VALUE is also written as a bare
			// `HEAD`.
			assertEquals("HEAD", CommitDescriptor.createUnbranchedDescriptor(Long.MAX_VALUE).toServiceCallFormat());
		}

		@Test
		void serviceCallFormatRoundTrips() {
			for (CommitDescriptor commit : List.of(ODD_BRANCH_COMMIT, CommitDescriptor.latestOnBranch("main"),
					CommitDescriptor.createUnbranchedDescriptor(42))) {
				assertEquals(commit, CommitDescriptor.fromServiceCallFormat(commit.toServiceCallFormat()));
			}
		}

		@Test
		void serviceCallFormatIsReadByUnresolvedCommitDescriptor() {
			// The unresolved descriptor parses the same colon format, including a branch name that
			// contains the colon.
			UnresolvedCommitDescriptor unresolved = UnresolvedCommitDescriptor
					.getInstance(ODD_BRANCH_COMMIT.toServiceCallFormat());
			assertEquals(ODD_BRANCH_COMMIT.toUnresolvedCommitDescriptor(), unresolved);
			assertEquals(CommitDescriptor.latestOnBranch("main").toUnresolvedCommitDescriptor(),
					UnresolvedCommitDescriptor.getInstance("main:HEAD"));
		}

		@Test
		void jsonRoundTrips() throws JsonSerializationException {
			String json = ODD_BRANCH_COMMIT.toJson();
			// The JSON holds exactly the two fields branchName and timestamp, in this order.
			assertEquals("{\"branchName\":\"fix:a@b\",\"timestamp\":1601637680000}", json);
			assertEquals(ODD_BRANCH_COMMIT, CommitDescriptor.fromJson(json));
		}

		@Test
		void parentedJsonKeepsParents() throws JsonSerializationException {
			// The first argument is the commit itself, and the remaining ones become its parents.
			ParentedCommitDescriptor parented = new ParentedCommitDescriptor(new CommitDescriptor("main", 3),
					new CommitDescriptor("main", 2), new CommitDescriptor("feature", 1));
			String json = JsonUtils.serializeToJSON(parented);
			ParentedCommitDescriptor read = JsonUtils.deserializeFromJson(json,
					ParentedCommitDescriptor.class);
			assertEquals(parented, read);
			// Equality ignores parents (see subclassEqualsPlainDescriptorOfSameCommit), so the
			// parents are compared on their own here.
			assertEquals(parented.getParentCommits(), read.getParentCommits());
		}
	}

	/** Tests equality and ordering. */
	@Nested
	class Ordering {

		@Test
		void naturalOrderIsTimestampThenBranch() {
			CommitDescriptor b1 = new CommitDescriptor("b", 1);
			CommitDescriptor a2 = new CommitDescriptor("a", 2);
			CommitDescriptor b2 = new CommitDescriptor("b", 2);
			CommitDescriptor unbranched2 = CommitDescriptor.createUnbranchedDescriptor(2);
			List<CommitDescriptor> commits = new ArrayList<>(List.of(b2, a2, unbranched2, b1));
			// Sorting with a null comparator uses the natural order of CommitDescriptor.
			commits.sort(null);
			// Timestamp 1 comes first. Among the timestamp-2 descriptors the unbranched one sorts
			// before branch a, and branch a sorts before branch b.
			assertEquals(List.of(b1, unbranched2, a2, b2), commits);
		}

		@Test
		void byTimestampComparatorIgnoresBranch() {
			assertEquals(0, CommitDescriptor.BY_TIMESTAMP_COMPARATOR.compare(new CommitDescriptor("a", 5),
					new CommitDescriptor("b", 5)));
			assertTrue(CommitDescriptor.BY_TIMESTAMP_COMPARATOR.compare(new CommitDescriptor("b", 4),
					new CommitDescriptor("a", 5)) < 0);
		}

		@Test
		void maxKeepsLaterAndFirstOnTie() {
			CommitDescriptor earlier = new CommitDescriptor("main", 1);
			CommitDescriptor later = new CommitDescriptor("main", 2);
			// max keeps the later descriptor whatever the argument order, which assertSame checks
			// by identity.
			assertSame(later, CommitDescriptor.max(earlier, later));
			assertSame(later, CommitDescriptor.max(later, earlier));
			CommitDescriptor equalToLater = new CommitDescriptor("main", 2);
			// When both descriptors are equal, the first argument is returned and not the equal
			// second one.
			assertSame(later, CommitDescriptor.max(later, equalToLater));
		}

		@Test
		void subclassEqualsPlainDescriptorOfSameCommit() {
			ParentedCommitDescriptor parented = new ParentedCommitDescriptor(new CommitDescriptor("main", 3),
					new CommitDescriptor("main", 2));
			CommitDescriptor plain = new CommitDescriptor("main", 3);
			// Equality holds both ways and the hash codes match, so plain and parented descriptors
			// of one commit can be mixed in sets and maps.
			assertEquals(plain, parented);
			assertEquals(parented, plain);
			assertEquals(plain.hashCode(), parented.hashCode());
			assertEquals(0, parented.compareTo(plain));
		}

		@Test
		void headAndRootAreTheExtremes() {
			assertTrue(CommitDescriptor.latestOnBranch("main").isHeadCommit());
			assertEquals(0, CommitDescriptor.branchRoot("main").getTimestamp());
			// The branch root has timestamp 0 and sorts before any later commit on the same
			// branch.
			assertTrue(CommitDescriptor.branchRoot("main").compareTo(new CommitDescriptor("main", 1)) < 0);
		}
	}
}
