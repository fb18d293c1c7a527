package com.melnevo.index.repository.git.gerrit;

/**
 * Gerrit specific keys for a review score, where +2 is the highest and -2 is the lowest
 */
public enum EGerritReviewVote {
    /**
     * Approve
     */
    APPROVE("+2"),
    /**
     * Recommend without giving explicit approval
     */
    RECOMMEND("+1"),
    /**
     * No score
     */
    NO_SCORE(" 0"),
    /**
     * Dislike without explicitly rejecting
     */
    DISLIKE("-1"),
    /**
     * Reject
     */
    REJECT("-2");

    /**
     * Two-character Gerrit score text; the zero vote keeps a leading space so every label is the
     * same width as "+2" or "-2".
     */
    private final String label;

    EGerritReviewVote(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

}
