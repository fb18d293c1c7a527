/*
 * Jackson-bound record reading the filename of one changed file.
 */
package com.melnevo.index.repository.git.gitea.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public record GiteaChangedFile(@JsonProperty("filename") String filename) {
}
