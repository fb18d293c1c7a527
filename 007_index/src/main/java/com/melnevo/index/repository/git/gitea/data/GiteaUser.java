/*
 * Jackson-bound user record; the JSON key login fills username.
 */
package com.melnevo.index.repository.git.gitea.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public record GiteaUser(@JsonProperty("id") int id, @JsonProperty("login") String username) {
}
