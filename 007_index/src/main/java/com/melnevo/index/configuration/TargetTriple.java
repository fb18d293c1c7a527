/*
 * Parses and represents target triples of the form
 * architecture-vendor-os[-environment][-objectformat], mapping each dash-separated part onto a
 * nested enum. The static fromString splits the text and decides whether the second part is a
 * vendor or an operating system, then hands the parts to the constructor. Each enum's own
 * fromString turns a part into a constant, and falls back to its UNKNOWN constant when nothing
 * matches. Architecture, vendor and object format need an exact name, with two extra architecture
 * patterns; operating system and environment match by prefix, so version suffixes are accepted.
 * Static sets and helpers group operating systems into Windows, Darwin and other UNIX-like
 * families.
 */
package com.melnevo.index.configuration;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Immutable once built; all five fields are set in the constructor and never reassigned.
 */
public class TargetTriple {
    private final Architecture architecture;
    private final Vendor vendor;
    private final OperatingSystem os;
    private final Environment environment;
    private final ObjectFormat objectFormat;

    public TargetTriple(@Nullable String architecture, @Nullable String vendor,
                        @Nullable String os, @Nullable String environment, @Nullable String objectFormat) {
        // Architecture, vendor and OS are always non-null: a null or unrecognised string becomes
        // the enum's UNKNOWN constant.
        this.architecture = Architecture.fromString(architecture);
        this.vendor = Vendor.fromString(vendor);
        this.os = OperatingSystem.fromString(os);
        // Environment and object format keep null to mean "absent", which differs from UNKNOWN
        // ("present but unrecognised"); getTargetTripleString depends on that difference.
        if (environment != null) {
            this.environment = Environment.fromString(environment);
        } else {
            this.environment = null;
        }
        if (objectFormat != null) {
            this.objectFormat = ObjectFormat.fromString(objectFormat);
        } else {
            this.objectFormat = null;
        }
    }

    public Architecture getArchitecture() {
        return architecture;
    }

    public Vendor getVendor() {
        return vendor;
    }

    public @NonNull OperatingSystem getOs() {
        return os;
    }

    public @Nullable Environment getEnvironment() {
        return environment;
    }

    public @Nullable ObjectFormat getObjectFormat() {
        return objectFormat;
    }

    public String getTargetTripleString() {
        // Enum constants print through their default toString, i.e. the constant name rather than
        // the parsed spelling, so "x86_64-pc-linux-gnu" yields "X86_64-PC-LINUX-GNU". A triple
        // parsed without a vendor still prints UNKNOWN in the vendor slot.
        String tripleString = architecture + "-" + vendor + "-" + os;
        if (environment != null) {
            tripleString += "-" + environment;
        }
        if (objectFormat != null) {
            tripleString += "-" + objectFormat;
        }
        return tripleString;
    }

    /** The operating systems of Apple, which build on Darwin. */
    private static final Set<OperatingSystem> DARWIN_OPERATING_SYSTEMS = EnumSet.of(OperatingSystem.DARWIN,
            OperatingSystem.MACOSX, OperatingSystem.IOS, OperatingSystem.TVOS, OperatingSystem.WATCHOS,
            OperatingSystem.BRIDGEOS, OperatingSystem.DRIVER_KIT, OperatingSystem.XROS);

    /** The UNIX-like operating systems besides the Darwin ones. */
    private static final Set<OperatingSystem> OTHER_UNIX_LIKE_OPERATING_SYSTEMS = EnumSet.of(OperatingSystem.LINUX,
            OperatingSystem.FREEBSD, OperatingSystem.KFREEBSD, OperatingSystem.NETBSD, OperatingSystem.OPENBSD,
            OperatingSystem.DRAGONFLY, OperatingSystem.SOLARIS, OperatingSystem.AIX, OperatingSystem.HURD,
            OperatingSystem.HAIKU, OperatingSystem.FUCHSIA, OperatingSystem.ZOS, OperatingSystem.SERENITY,
            OperatingSystem.MANAGARM, OperatingSystem.LITEOS, OperatingSystem.RTEMS);

    /**
     * Parses a target triple such as "x86_64-pc-linux-gnu" (architecture, vendor, operating system and optionally
     * environment and object format) or "x86_64-linux-gnu" (without vendor). Returns empty if the text has fewer than
     * two parts or names no known architecture.
     */
    public static Optional<TargetTriple> fromString(String targetTriple) {
        // trim removes only outer whitespace, and a null argument throws NullPointerException
        // here. String.split drops trailing empty strings, so "x86_64-pc-" gives two parts and the
        // OS becomes UNKNOWN; "" gives one part and is rejected below.
        String[] parts = targetTriple.trim().split("-");
        // The architecture is checked on its own here because the constructor would otherwise
        // accept any first part as UNKNOWN.
        if (parts.length < 2 || Architecture.fromString(parts[0]) == Architecture.UNKNOWN) {
            return Optional.empty();
        }
        // Without a vendor, the operating system directly follows the architecture.
        if (Vendor.fromString(parts[1]) == Vendor.UNKNOWN
                && OperatingSystem.fromString(parts[1]) != OperatingSystem.UNKNOWN) {
            // In this shape at most four parts are read; anything past index 3 is ignored.
            return Optional.of(new TargetTriple(parts[0], null, parts[1], getPart(parts, 2), getPart(parts, 3)));
        }
        // Standard shape: parts past index 4 are ignored, and missing ones arrive as null, which
        // the constructor turns into UNKNOWN or keeps as null.
        return Optional.of(
                new TargetTriple(parts[0], parts[1], getPart(parts, 2), getPart(parts, 3), getPart(parts, 4)));
    }

    /** Returns the part with the given index, or null if there are fewer parts. */
    private static @Nullable String getPart(String[] parts, int index) {
        // Bounds check lets fromString ask for optional trailing parts without testing the length
        // itself.
        if (index < parts.length) {
            return parts[index];
        }
        return null;
    }

    /** Returns whether the given operating system is Windows. */
    public static boolean isWindowsOS(OperatingSystem os) {
        // Only WIN32 counts, which the "windows" spelling also parses to.
        return os == OperatingSystem.WIN32;
    }

    /** Returns whether the given operating system is one of Apple's, which build on Darwin. */
    public static boolean isDarwinOS(OperatingSystem os) {
        return DARWIN_OPERATING_SYSTEMS.contains(os);
    }

    /** Returns whether the given operating system is UNIX-like (including the Darwin ones). */
    public static boolean isUnixLikeOS(OperatingSystem os) {
        // Darwin systems are tested first, so callers need not union the two sets themselves.
        return isDarwinOS(os) || OTHER_UNIX_LIKE_OPERATING_SYSTEMS.contains(os);
    }

    /**
     * Declaration order matters only among constants that share a name; fromString returns the
     * first exact match.
     */
    public enum Architecture {
        AARCH64("aarch64", "arm64", "arm64e", "arm64ec"),
        AARCH64_32("aarch64_32", "arm64_32"),
        AARCH64_BE("aarch64_be"),
        AMDGCN("amdgcn"),
        AMDIL64("amdil64"),
        AMDIL("amdil"),
        ARC("arc"),
        ARM("arm", "xscale"),
        ARMEB("armeb", "xscaleeb"),
        AVR("avr"),
        BPFEB("bpfeb"),
        BPFEL("bpfel"),
        CSKY("csky"),
        DXIL("dxil", "dxilv1.0", "dxilv1.1", "dxilv1.2", "dxilv1.3", "dxilv1.4", "dxilv1.5", "dxilv1.6", "dxilv1.7",
                "dxilv1.8"),
        HEXAGON("hexagon"),
        HSAIL64("hsail64"),
        HSAIL("hsail"),
        KALIMBA("kalimba"),
        LANAI("lanai"),
        LOONGARCH32("loongarch32"),
        LOONGARCH64("loongarch64"),
        M68K("m68k"),
        MIPS64("mips64", "mips64eb", "mipsn32", "mipsisa64r6", "mips64r6", "mipsn32r6"),
        MIPS64EL("mips64el", "mipsn32el", "mipsisa64r6el", "mips64r6el", "mipsn32r6el"),
        MIPS("mips", "mipseb", "mipsallegrex", "mipsisa32r6", "mipsr6"),
        MIPSEL("mipsel", "mipsallegrexel", "mipsisa32r6el", "mipsr6el"),
        MSP430("msp430"),
        NVPTX64("nvptx64"),
        NVPTX("nvptx"),
        PPC64("powerpc64", "ppu", "ppc64"),
        PPC64LE("ppc64le", "powerpc64le"),
        PPC("powerpc", "powerpcspe", "ppc", "ppc32"),
        PPCLE("powerpcle", "ppcle", "ppc32le"),
        R600("r600"),
        RENDERSCRIPT32("renderscript32"),
        RENDERSCRIPT64("renderscript64"),
        RISCV32("riscv32"),
        RISCV64("riscv64"),
        SHAVE("shave"),
        SPARC("sparc"),
        SPARCEL("sparcel"),
        SPARCV9("sparcv9", "sparc64"),
        SPIR64("spir64"),
        SPIR("spir"),
        SPIRV("spirv", "spirv1.5", "spirv1.6"),
        SPIRV32("spirv32", "spirv32v1.0", "spirv32v1.1", "spirv32v1.2", "spirv32v1.3", "spirv32v1.4", "spirv32v1.5",
                "spirv32v1.6"),
        SPIRV64("spirv64", "spirv64v1.0", "spirv64v1.1", "spirv64v1.2", "spirv64v1.3", "spirv64v1.4", "spirv64v1.5",
                "spirv64v1.6"),
        SYSTEMZ("systemz", "s390x"),
        TCE("tce"),
        TCELE("tcele"),
        THUMB("thumb"),
        THUMBEB("thumbeb"),
        VE("ve"),
        WASM32("wasm32"),
        WASM64("wasm64"),
        X86("x86"),
        X86_64("x86_64", "amd64", "x86_64h"),
        XCORE("xcore"),
        XTENSA("xtensa"),
        UNKNOWN("unknown");
        
        /**
         * Every spelling that parses to this constant; the first is the canonical one.
         */
        private final String[] names;
        
        Architecture(String... names) {
            this.names = names;
        }

        public String[] getNames() {
            return names;
        }

        public static Architecture fromString(String archStr) {
            // Null and empty input both give UNKNOWN without scanning.
            if (archStr == null || archStr.isEmpty()) return UNKNOWN;

            String archStrLowerCase = archStr.toLowerCase();
            
            // Matching is exact on the lowercased text, so "AMD64" gives X86_64 but "x86_64v2"
            // falls through to the patterns below.
            for (Architecture arch : Architecture.values()) {
                // UNKNOWN is skipped, yet "unknown" still ends as UNKNOWN through the final else.
                if (arch == UNKNOWN) continue;
                
                for (String name : arch.names) {
                    if (archStrLowerCase.equals(name)) {
                        return arch;
                    }
                }
            }

            // Any kalimba variant with a suffix, e.g. "kalimba3", maps to KALIMBA.
            if (archStrLowerCase.startsWith("kalimba")) {
                return KALIMBA;
            } else if (I386_PATTERN.matcher(archStrLowerCase).matches()) {
                return X86;
            } else {
                return UNKNOWN;
            }
        }
        
        /**
         * Declared after fromString, but static initialisation completes before fromString can be
         * called, so it is never null there.
         */
        private static final Pattern I386_PATTERN = Pattern.compile("i[3-9]86");
    }
    
    public enum Vendor {
        AMD("amd"),
        APPLE("apple"),
        CSR("csr"),
        FREESCALE("fsl", "freescale"),
        IBM("ibm"),
        IMAGINATION_TECHNOLOGIES("img"),
        INTEL("intel"),
        MESA("mesa"),
        MIPS_TECHNOLOGIES("mti"),
        NVIDIA("nvidia"),
        OPEN_EMBEDDED("oe"),
        PC("pc"),
        SCEI("scei", "sie"),
        SUSE("suse"),
        UNKNOWN("unknown");
        
        private final String[] names;

        Vendor(String... names) {
            this.names = names;
        }

        public String[] getNames() {
            return names;
        }

        /**
         * Exact, case-insensitive match over all constants, UNKNOWN included, so "unknown" matches
         * UNKNOWN directly.
         */
        public static Vendor fromString(String vendorStr) {
            if (vendorStr == null || vendorStr.isEmpty()) return UNKNOWN;

            String vendorStrLowerCase = vendorStr.toLowerCase();

            for (Vendor vendor : Vendor.values()) {
                // anyMatch stops at the first equal spelling; e.g. "SIE" lowercases to "sie" and
                // gives SCEI.
                boolean vendorPresent = Arrays.stream(vendor.names).anyMatch(vendorStrLowerCase::equals);
                if (vendorPresent) {
                    return vendor;
                }
            }
            
            return UNKNOWN;
        }
    }

    /**
     * Parsing returns the first declared constant whose name is a prefix of the text, so a new
     * constant must not have a name that is a prefix of a later constant's name.
     */
    public enum OperatingSystem {
        AIX("aix"),
        AMDHSA("amdhsa"),
        AMDPAL("amdpal"),
        BRIDGEOS("bridgeos"),
        CUDA("cuda"),
        DARWIN("darwin"),
        DRAGONFLY("dragonfly"),
        DRIVER_KIT("driverkit"),
        ELFIAMCU("elfiamcu"),
        EMSCRIPTEN("emscripten"),
        FREEBSD("freebsd"),
        FUCHSIA("fuchsia"),
        HAIKU("haiku"),
        HERMIT_CORE("hermit"),
        HURD("hurd"),
        IOS("ios"),
        KFREEBSD("kfreebsd"),
        LINUX("linux"),
        LV2("lv2"),
        MACOSX("macos"),
        MANAGARM("managarm"),
        MESA3D("mesa3d"),
        NVCL("nvcl"),
        NACL("nacl"),
        NETBSD("netbsd"),
        OPENBSD("openbsd"),
        PS4("ps4"),
        PS5("ps5"),
        RTEMS("rtems"),
        SOLARIS("solaris"),
        SERENITY("serenity"),
        TVOS("tvos"),
        UEFI("uefi"),
        WASI("wasi"),
        WATCHOS("watchos"),
        WIN32("win32", "windows"),
        ZOS("zos"),
        SHADER_MODEL("shadermodel"),
        LITEOS("liteos"),
        XROS("xros", "visionos"),
        VULKAN("vulkan"),
        UNKNOWN("unknown");

        private final String[] names;

        OperatingSystem(String... names) {
            this.names = names;
        }
        
        public String[] getNames() {
            return names;
        }

        /**
         * Null and empty input both give UNKNOWN.
         */
        public static OperatingSystem fromString(String osStr) {
            if (osStr == null || osStr.isEmpty()) return UNKNOWN;

            String osStrLowerCase = osStr.toLowerCase();
            
            for (OperatingSystem os : OperatingSystem.values()) {
                if (os == UNKNOWN) continue;
                
                for (String name : os.names) {
                    // Prefix matching lets version suffixes through: "darwin23.1.0" gives DARWIN,
                    // "macosx10.15" gives MACOSX via "macos", and "ios17.0" gives IOS. "kfreebsd"
                    // still gives KFREEBSD, because it does not start with "freebsd".
                    if (osStrLowerCase.startsWith(name)) {
                        return os;
                    }
                }
            }

            return UNKNOWN;
        }
    }

    /**
     * Short aliases such as "ps" or "cs" are prefixes of longer texts, so fromString takes the
     * longest match rather than the first.
     */
    public enum Environment {
        ANDROID("android"),
        CODE16("code16"),
        CORECLR("coreclr"),
        CYGNUS("cygnus"),
        EABI("eabi"),
        EABIHF("eabihf"),
        GNU("gnu"),
        GNUT64("gnut64"),
        GNUABI64("gnuabi64"),
        GNUABIN32("gnuabin32"),
        GNUEABI("gnueabi"),
        GNUEABIT64("gnueabit64"),
        GNUEABIHF("gnueabihf"),
        GNUEABIHFT64("gnueabihft64"),
        GNUF32("gnuf32"),
        GNUF64("gnuf64"),
        GNUSF("gnusf"),
        GNUX32("gnux32"),
        GNUILP32("gnuilp32"),
        ITANIUM("itanium"),
        MSVC("msvc"),
        MACABI("macabi"),
        MUSL("musl"),
        MUSLABIN32("muslabin32"),
        MUSLABI64("muslabi64"),
        MUSLEABI("musleabi"),
        MUSLEABIHF("musleabihf"),
        MUSLF32("muslf32"),
        MUSLF("muslf"),
        MUSLX32("muslx32"),
        SIMULATOR("simulator"),
        PIXEL("pixel", "ps"),
        VERTEX("vertex", "vs"),
        GEOMETRY("geometry", "gs"),
        HULL("hull", "hs"),
        DOMAIN("domain", "ds"),
        COMPUTE("compute", "cs"),
        LIBRARY("library", "lib"),
        RAY_GENERATION("raygeneration"),
        INTERSECTION("intersection"),
        ANY_HIT("anyhit"),
        CLOSEST_HIT("closesthit"),
        MISS("miss"),
        CALLABLE("callable"),
        MESH("mesh"),
        AMPLIFICATION("amplification"),
        OPENCL("opencl"),
        OPENHOS("openhos"),
        PAUTHTEST("pauthtest"),
        LLVM("llvm"),
        MLIBC("mlibc"),
        UNKNOWN("unknown");
        
        private final String[] names;

        Environment(String... names) {
            this.names = names;
        }

        public String[] getNames() {
            return names;
        }

        public static Environment fromString(String envStr) {
            // Null and empty input both give UNKNOWN.
            if (envStr == null || envStr.isEmpty()) return UNKNOWN;

            String envStrLowerCase = envStr.toLowerCase();

            // If no name is a prefix of the text, UNKNOWN with length 0 survives the loop and is
            // returned.
            Environment bestMatch = UNKNOWN;
            int bestLength = 0;
            for (Environment env : Environment.values()) {
                if (env == UNKNOWN) continue;

                for (String name : env.names) {
                    // Prefer the longest matching prefix, e.g. "gnueabihf" over "gnu"
                    if (envStrLowerCase.startsWith(name) && name.length() > bestLength) {
                        bestMatch = env;
                        bestLength = name.length();
                    }
                }
            }

            return bestMatch;
        }
    }

    /**
     * Same exact-match scheme as Vendor; the SPIRV constant here is distinct from
     * Architecture.SPIRV.
     */
    public enum ObjectFormat {
        COFF("coff"),
        ELF("elf"),
        GOFF("goff"),
        MACHO("macho"),
        WASM("wasm"),
        XCOFF("xcoff"),
        DX_CONTAINER("dxcontainer"),
        SPIRV("spirv"),
        UNKNOWN("unknown");

        private final String[] names;

        ObjectFormat(String... names) {
            this.names = names;
        }

        public String[] getNames() {
            return names;
        }

        public static ObjectFormat fromString(String objFormatStr) {
            // Null and empty input both give UNKNOWN, although the constructor already passes null
            // through as an absent format.
            if (objFormatStr == null || objFormatStr.isEmpty()) return UNKNOWN;

            String lowerText = objFormatStr.toLowerCase();
            for (ObjectFormat objectFormat : ObjectFormat.values()) {
                // Exact, case-insensitive match, with UNKNOWN included in the scan; "ELF" gives
                // ELF, while "elf64" gives UNKNOWN.
                boolean vendorPresent = Arrays.stream(objectFormat.names).anyMatch(lowerText::equals);
                if (vendorPresent) {
                    return objectFormat;
                }
            }
            return UNKNOWN;
        }
    }
}
