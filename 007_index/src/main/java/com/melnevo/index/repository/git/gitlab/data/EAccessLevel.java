package com.melnevo.index.repository.git.gitlab.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;

/** Access levels of GitLab user permissions. */
public enum EAccessLevel {

	@SuppressWarnings("unused") // suppress "this enum value is never used" warning
	NO_ACCESS(0),

	@SuppressWarnings("unused") // suppress "this enum value is never used" warning
	MINIMAL_ACCESS(5),

	GUEST(10),
	REPORTER(20),
	DEVELOPER(30),
	MAINTAINER(40),
	OWNER(50),
	ADMIN(60);

	/**
	 * Keyed by numeric level; Collectors.toMap throws on duplicate keys, so two constants sharing
	 * a level would fail class initialization.
	 */
	private static final UnmodifiableMap<Integer, EAccessLevel> LEVEL_LOOKUP = CollectionUtils.asUnmodifiable(Arrays.stream(values())
			.collect(Collectors.toMap(EAccessLevel::getLevel, Function.identity())));

	private final int level;

	EAccessLevel(int level) {
		this.level = level;
	}

	/** Returns the numeric value of this access level. */
	@JsonValue
	public int getLevel() {
		return level;
	}

	/** Returns the {@link EAccessLevel} associated with the given integer. */
	@JsonCreator
	public static EAccessLevel fromLevel(int level) {
		// Jackson routes every incoming access_level number here, so a level not listed above
		// aborts deserialization instead of mapping to a default.
		EAccessLevel accessLevel = LEVEL_LOOKUP.get(level);

		if (accessLevel == null) {
			throw new IllegalArgumentException("Unknown access level: " + level);
		}

		return accessLevel;
	}
}
