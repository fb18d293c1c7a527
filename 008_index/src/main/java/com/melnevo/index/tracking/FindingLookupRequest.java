/*
 * Wraps the batch of finding lookup entries sent in one remote request.
 */
package com.melnevo.index.tracking;

import java.util.List;

public record FindingLookupRequest(
        List<FindingLookupEntry> entries
) {
}
