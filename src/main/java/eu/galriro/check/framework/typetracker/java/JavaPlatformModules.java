package eu.galriro.check.framework.typetracker.java;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.module.ModuleDescriptor;
import java.lang.module.ModuleFinder;
import java.lang.module.ModuleReader;
import java.lang.module.ModuleReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * The public types of the modules of the Java platform (of the running JDK), as imported by a
 * module import declaration ("import module java.base;"): the public types (nested ones with "$")
 * of the packages exported without qualification by the module and by the modules it requires
 * transitively.
 */
public class JavaPlatformModules {

	/** The class file access flag of public types. */
	private static final int ACC_PUBLIC = 0x0001;

	/** Maps each platform module name to the fully qualified names of the types it imports. */
	public static final Map<String, UnmodifiableSet<String>> MODULE_TO_IMPORTS;

	/** Maps each package exported by a platform module to the fully qualified names of its public types. */
	/* package */ static final Map<String, Set<String>> PACKAGE_TO_TYPES = new HashMap<>();

	static {
		Map<String, ModuleReference> modules = new HashMap<>();
		for (ModuleReference module : ModuleFinder.ofSystem().findAll()) {
			modules.put(module.descriptor().name(), module);
		}
		Map<String, Set<String>> exportedTypes = new HashMap<>();
		for (ModuleReference module : modules.values()) {
			exportedTypes.put(module.descriptor().name(), readExportedTypes(module));
		}
		Map<String, UnmodifiableSet<String>> moduleToImports = new HashMap<>();
		for (String moduleName : modules.keySet()) {
			Set<String> imports = new HashSet<>();
			for (String importedModule : collectTransitiveModules(moduleName, modules, new HashSet<>())) {
				imports.addAll(exportedTypes.get(importedModule));
			}
			moduleToImports.put(moduleName, CollectionUtils.asUnmodifiable(imports));
		}
		MODULE_TO_IMPORTS = Map.copyOf(moduleToImports);
	}

	/** Constructor. */
	private JavaPlatformModules() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the given module and the modules it requires transitively (following "requires
	 * transitive" only), adding them to the given set.
	 */
	private static Set<String> collectTransitiveModules(String moduleName, Map<String, ModuleReference> modules,
			Set<String> collected) {
		ModuleReference module = modules.get(moduleName);
		if (module == null || !collected.add(moduleName)) {
			return collected;
		}
		for (ModuleDescriptor.Requires requires : module.descriptor().requires()) {
			if (requires.modifiers().contains(ModuleDescriptor.Requires.Modifier.TRANSITIVE)) {
				collectTransitiveModules(requires.name(), modules, collected);
			}
		}
		return collected;
	}

	/**
	 * Returns the public types of the packages the module exports without qualification and
	 * records them in {@link #PACKAGE_TO_TYPES}.
	 */
	private static Set<String> readExportedTypes(ModuleReference module) {
		Set<String> exportedPackages = new HashSet<>();
		for (ModuleDescriptor.Exports exports : module.descriptor().exports()) {
			if (!exports.isQualified()) {
				exportedPackages.add(exports.source());
			}
		}
		Set<String> types = new HashSet<>();
		try (ModuleReader reader = module.open()) {
			reader.list().filter(resource -> resource.endsWith(".class") && resource.indexOf('/') > 0)
					.forEach(resource -> {
						String className = resource.substring(0, resource.length() - ".class".length()).replace('/',
								'.');
						String packageName = className.substring(0, className.lastIndexOf('.'));
						if (exportedPackages.contains(packageName) && !className.endsWith("-info")
								&& isPublic(reader, resource)) {
							types.add(className);
							PACKAGE_TO_TYPES.computeIfAbsent(packageName, key -> new HashSet<>()).add(className);
						}
					});
		} catch (IOException e) {
			// an unreadable module contributes no types
		}
		return types;
	}

	/** Returns whether the class file is that of a public type. */
	private static boolean isPublic(ModuleReader reader, String resource) {
		try {
			Optional<InputStream> stream = reader.open(resource);
			if (stream.isEmpty()) {
				return false;
			}
			try (DataInputStream input = new DataInputStream(stream.get())) {
				return (readAccessFlags(input) & ACC_PUBLIC) != 0;
			}
		} catch (IOException e) {
			return false;
		}
	}

	/** Reads the access flags of a class file, which follow its constant pool. */
	private static int readAccessFlags(DataInputStream input) throws IOException {
		input.readInt(); // magic
		input.readUnsignedShort(); // minor version
		input.readUnsignedShort(); // major version
		int constantPoolCount = input.readUnsignedShort();
		for (int i = 1; i < constantPoolCount; i++) {
			int tag = input.readUnsignedByte();
			switch (tag) {
			case 1 -> input.skipNBytes(input.readUnsignedShort());
			case 3, 4, 9, 10, 11, 12, 17, 18 -> input.skipNBytes(4);
			case 5, 6 -> {
				input.skipNBytes(8);
				i++;
			}
			case 7, 8, 16, 19, 20 -> input.skipNBytes(2);
			case 15 -> input.skipNBytes(3);
			default -> throw new IOException("Unknown constant pool tag " + tag);
			}
		}
		return input.readUnsignedShort();
	}
}
