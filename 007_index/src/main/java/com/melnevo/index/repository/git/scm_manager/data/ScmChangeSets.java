/*
 * Maps a JSON change-set listing and merges the branch names of all change sets into one list
 * without repeats.
 */
package com.melnevo.index.repository.git.scm_manager.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class ScmChangeSets {

    public static class ChangeSets {
        @JsonProperty("changesets")
        private ChangeSet[] changeSets;

        /**
         * distinct keeps the first occurrence of each name, so branches [a, b] and [b, c] yield
         * [a, b, c].
         */
        public List<String> getBranches() {
            return Arrays.stream(changeSets).flatMap(set -> set.getBranches().stream()).distinct()
                    .collect(Collectors.toList());
        }
    }

    private static class ChangeSet {
        @JsonProperty("branches")
        private String[] branches;

        public List<String> getBranches() {
            return Arrays.asList(branches);
        }
    }
}
