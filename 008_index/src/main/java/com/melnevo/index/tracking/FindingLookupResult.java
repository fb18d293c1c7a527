/*
 * Pairs one request entry, by its id, with candidate remote finding ids.
 */
package com.melnevo.index.tracking;

import java.util.List;

public record FindingLookupResult(
        String entryId,
        List<String> findingIds
) {
}
