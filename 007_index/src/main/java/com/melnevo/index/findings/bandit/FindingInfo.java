/*
 * One Bandit result: check id, row and column span, message, path.
 */
package com.melnevo.index.findings.bandit;

public record FindingInfo(String checkId, int rowStart, int rowEnd, int columnStart, int columnEnd, String message,
				   String path) {
}
