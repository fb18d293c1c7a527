/*
 * Holds the parsed output of "flake8 --version": the flake8 version, one version per plugin, and
 * the remaining text, which is kept but not compared. Compatibility is checked one way: the
 * receiver lists the required versions and the argument is the installed set.
 */
package com.melnevo.index.findings.flake8;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.error.FormatException;
import org.solmerio.lib.commons.version.Version;

record Flake8VersionInfo(Version flake8Version, Map<String, Version> pluginVersions, String pythonVersion) {

    /**
     * Group 1 is the flake8 version, group 2 the parenthesised "name: version" plugin list
     * separated by commas, and group 3 whatever follows the closing parenthesis.
     */
    private static final Pattern VERSION_OUTPUT_PATTERN = Pattern.compile("(\\S+)\\s+\\(([^)]+)\\)\\s*(.*)");

    /** Versions are incompatible if major or minor differ or the other patch version is lower. */
    private static boolean areVersionsIncompatible(@NonNull Version currentVersion, @NonNull Version otherVersion) {
        return currentVersion.getMajor() != otherVersion.getMajor()
                || currentVersion.getMinor() != otherVersion.getMinor()
                || currentVersion.getPatch() > otherVersion.getPatch();
    }

    /**
     * The major and minor versions must match and the other patch must be at least this one: with
     * this patch 3, other patch 5 passes but patch 2 fails. Plugins that only the other side lists
     * are ignored.
     */
    public boolean isCompatible(@NonNull Flake8VersionInfo other) {
        if (areVersionsIncompatible(flake8Version, other.flake8Version)) {
            return false;
        }

        for (Map.Entry<String, Version> plugin : pluginVersions.entrySet()) {
            Version thisVersion = plugin.getValue();
            Version otherVersion = other.pluginVersions.get(plugin.getKey());
            if (otherVersion == null || areVersionsIncompatible(thisVersion, otherVersion)) {
                return false;
            }
        }
        return true;
    }

    public static @NonNull Flake8VersionInfo parse(@NonNull String versionString)
            throws FormatException {
        Map<String, Version> pluginVersions = new HashMap<>();
        Matcher matcher = VERSION_OUTPUT_PATTERN.matcher(versionString);
        if (matcher.find()) {

            Version flake8Version = Version.parseVersion(matcher.group(1));

            String[] commaSeparatedPlugins = matcher.group(2).split(",\\s+");
            
            for (String plugin : commaSeparatedPlugins) {
                String[] pluginNameVersion = plugin.split(":\\s+");
                pluginVersions.put(pluginNameVersion[0], Version.parseVersion(pluginNameVersion[1]));
            }

            String pythonVersion = matcher.group(3);

            return new Flake8VersionInfo(flake8Version, pluginVersions, pythonVersion);
        }
        throw new FormatException("Unexpected version string format: " + versionString);
    }

}
