/*
 * Builds sets of C/C++ preprocessor define lines for a target platform by merging a shared group
 * with OS, architecture and _WIN64 groups. A target triple string is parsed, its OS and
 * architecture are looked up separately, and the results are joined into one unmodifiable set that
 * formatDefines can turn into sorted text. An unparsable string, an OS matching none of the checks
 * or an architecture without an entry adds nothing rather than raising an error.
 */
package com.melnevo.index.configuration;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Outputs compiler-specific defines, based on the platform (operating system and architecture).
 */
public class CompilerDefines {

	/** Defines used on all platforms. */
	public static final Set<String> COMMON_DEFINES = Set.of(
			"#define __null nullptr",
			"#define __inline",
			"#define assert(x) do { if(!(x)){exit(127);} } while(0)"
	);

	/** Defines relevant for (most) UNIX-like platforms. */
	private static final Set<String> UNIX_DEFINES = Set.of(
			"#define __unix__",
			"#define __unix",
			"#define __dead",
			"#define __pure",
			"#define __const",
			"#define __unused __attribute__((unused))",
			"#define __used __attribute__((used))",
			"#define __packed __attribute__((packed))",
			"#define __aligned(x) __attribute__((aligned(x)))"
	);

	/** Defines relevant for Apple platforms. */
	private static final Set<String> APPLE_DEFINES = Set.of(
			"#define __APPLE__",
			"#define __MACH__"
	);

	/** Defines relevant for Windows platforms. */
	private static final Set<String> WINDOWS_DEFINES = Set.of(
			"#define _MSC_VER",
			"#define _WIN32",
			"#define afx_msg"
	);

	/** Architectures that should be considered valid in combination with the _WIN64 define. */
	private static final Set<TargetTriple.Architecture> WINDOWS_64_BIT_ARCH = Set.of(
			TargetTriple.Architecture.X86_64, TargetTriple.Architecture.AARCH64, TargetTriple.Architecture.AARCH64_BE
	);

	/** List of relevant defines per architecture. */
	private static final Map<TargetTriple.Architecture, Set<String>> ARCHITECTURE_DEFINES = Map.of(
			TargetTriple.Architecture.X86_64, Set.of(
					"#define __x86_64__",
					"#define __amd64__",
					"#define __LP64__"
			),
			TargetTriple.Architecture.X86, Set.of(
					"#define __i386__",
					"#define __i686__",
					"#define __ILP32__"
			),
			TargetTriple.Architecture.AARCH64, Set.of(
					"#define __aarch64__",
					"#define __ARM_64BIT_STATE",
					"#define __LP64__"
			),
			TargetTriple.Architecture.ARM, Set.of(
					"#define __arm__",
					"#define __ARM_ARCH"
			),
			TargetTriple.Architecture.RISCV64, Set.of(
					"#define __riscv",
					"#define __riscv_xlen 64"
			),
			TargetTriple.Architecture.PPC64, Set.of(
					"#define __powerpc64__",
					"#define __PPC64__"
			)
	);

	/**
	 * The groups are merged through a stream into a set, so a line appearing in more than one
	 * group is kept once.
	 */
	public static Set<String> getUnixDefines() {
		return Stream
				.of(COMMON_DEFINES, UNIX_DEFINES)
				.flatMap(Set::stream)
				.collect(Collectors.toUnmodifiableSet());
	}

	public static Set<String> getAppleDefines() {
		return Stream
				.of(COMMON_DEFINES, UNIX_DEFINES, APPLE_DEFINES)
				.flatMap(Set::stream)
				.collect(Collectors.toUnmodifiableSet());
	}

	public static Set<String> getWindowsDefines() {
		return Stream
				.of(COMMON_DEFINES, WINDOWS_DEFINES)
				.flatMap(Set::stream)
				.collect(Collectors.toUnmodifiableSet());
	}

	/** Formats the defines sorted, one per line. */
	public static String formatDefines(Set<String> defines) {
		// Sorting gives a stable order, since the iteration order of Set.of and the collected sets
		// is unspecified.
		return defines.stream()
				.sorted()
				.collect(Collectors.joining(StringUtils.LINE_SEPARATOR));
	}

	/** Returns OS-specific default defines. */
	public static Set<String> getDefinesByOS(TargetTriple.OperatingSystem os) {
		// Checks run Windows, then Darwin, then generic UNIX-like, so an OS that passes both of
		// the last two checks gets the Apple set, which already contains the UNIX lines.
		if (TargetTriple.isWindowsOS(os)) {
			return getWindowsDefines();
		}
		if (TargetTriple.isDarwinOS(os)) {
			return getAppleDefines();
		}
		if (TargetTriple.isUnixLikeOS(os)) {
			return getUnixDefines();
		}
		if (TargetTriple.OperatingSystem.UNKNOWN.equals(os)) {
			// fall back to UNIX-like defines
			return getUnixDefines();
		}
		// Any other OS adds no OS defines, though getDefinesByTargetTriple still adds the
		// architecture defines.
		return Set.of();
	}

	/** Returns architecture-specific default defines. */
	public static Set<String> getDefinesByArchitecture(TargetTriple.Architecture architecture) {
		// Architectures without an entry in the map, such as AARCH64_BE, get an empty set.
		return ARCHITECTURE_DEFINES.getOrDefault(architecture, Set.of());
	}

	public static Set<String> getDefinesByTargetTriple(TargetTriple triple) {
		Stream<String> osDefines = getDefinesByOS(triple.getOs()).stream();
		Stream<String> archDefines = getDefinesByArchitecture(triple.getArchitecture()).stream();
		Stream<String> win64Define = Stream.empty();
		// For example, Windows on AARCH64 gets the Windows set, the __aarch64__ group and _WIN64,
		// while Windows on X86 gets no _WIN64 line.
		if (TargetTriple.isWindowsOS(triple.getOs()) && WINDOWS_64_BIT_ARCH.contains(triple.getArchitecture())) {
			win64Define = Stream.of("#define _WIN64");
		}

		// Collecting into a set drops any line added by more than one of the three streams.
		return Stream.of(osDefines, archDefines, win64Define)
				.flatMap(s -> s)
				.collect(Collectors.toUnmodifiableSet());
	}

	public static Set<String> getDefinesByTargetTripleString(String targetTripleString) {
		// A string that cannot be parsed yields an empty set, without even the common defines.
		Optional<TargetTriple> triple = TargetTriple.fromString(targetTripleString);
		if (triple.isPresent()) {
			return getDefinesByTargetTriple(triple.get());
		}
		return Set.of();
	}
}
