/*
 * Turns a pre-commit request's CommitDescriptor into an opaque string token and back, so clients
 * can poll without knowing how requests are stored. encode and decode are inverses: the token is
 * the Base64 of "branch:timestamp" in UTF-8.
 */
package com.melnevo.service.precommit;

import com.google.common.base.Preconditions;
import com.melnevo.core.precommit.PreCommitUtils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.jspecify.annotations.NullMarked;

@NullMarked
public class PreCommitTokenEncoder {

	public static String encode(CommitDescriptor decodedToken) {
		// Only descriptors on pre-commit branches may be turned into tokens; anything else throws
		// IllegalArgumentException.
		Preconditions.checkArgument(PreCommitUtils.isPreCommitBranch(decodedToken));
		// tokens are opaque; they are the base64 encoded "branch:timestamp"
		String branchName = decodedToken.getBranchName();
		long timestamp = decodedToken.getTimestamp();
		String string = "%s:%d".formatted(branchName, timestamp);
		return Base64.getEncoder().encodeToString(string.getBytes(StandardCharsets.UTF_8));
	}

	public static CommitDescriptor decode(String encodedToken) {
		String string = new String(Base64.getDecoder().decode(encodedToken), StandardCharsets.UTF_8);
		// Splits at the last colon, because the timestamp is all digits: "user:feat:12" gives
		// branch "user:feat" and timestamp 12.
		int indexOfSeparator = string.lastIndexOf(":");
		String branchName = string.substring(0, indexOfSeparator);
		long timestamp = Long.parseLong(string.substring(indexOfSeparator + 1));
		return new CommitDescriptor(branchName, timestamp);
	}
}
