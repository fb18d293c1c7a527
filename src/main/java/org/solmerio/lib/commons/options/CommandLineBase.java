package org.solmerio.lib.commons.options;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * Base class of command line tools. A tool's {@code main} method calls {@link #execute(Supplier, String[])}, which
 * parses the arguments into the tool's {@link Option} methods (and those of its {@link OptionHandler} fields) and then
 * calls {@link #run()}. Options are given as {@code -x value}, {@code --name value} or {@code --name=value}; flags
 * (option methods without parameter) take no value. An unknown argument or an invalid value ends the program with an
 * error message and the usage.
 *
 * @param <E>
 *            the checked exception thrown by {@link #run()}.
 */
public abstract class CommandLineBase<E extends Exception> {

	/** Exit code used when the tool fails. */
	private static final int ERROR_EXIT_CODE = 1;

	/** Prefix of long option names on the command line. */
	private static final String LONG_OPTION_PREFIX = "--";

	/** Prefix of short option names on the command line. */
	private static final String SHORT_OPTION_PREFIX = "-";

	/** Creates the tool with the given supplier, parses the command line arguments into it and runs it. */
	public static <E extends Exception> void execute(Supplier<? extends CommandLineBase<E>> toolSupplier,
			String[] args) throws E {
		CommandLineBase<E> tool = toolSupplier.get();
		tool.initFromCommandLine(args);
		tool.run();
	}

	/** Runs the tool, after the command line options have been set. */
	protected abstract void run() throws E;

	/**
	 * Sets the options given in the arguments by calling the {@link Option} methods in the order of the arguments.
	 * Exits with an error message and the usage if an argument is not a known option, a value is missing or a value
	 * cannot be converted or is refused by the option method. Subclasses may override this to check the options
	 * after calling the super method.
	 */
	protected void initFromCommandLine(String[] args) {
		Map<String, OptionMethod> options = collectOptions();
		try {
			int index = 0;
			while (index < args.length) {
				String argument = args[index++];
				String name = argument;
				String value = null;
				int equalsIndex = argument.indexOf('=');
				if (argument.startsWith(LONG_OPTION_PREFIX) && equalsIndex > 0) {
					name = argument.substring(0, equalsIndex);
					value = argument.substring(equalsIndex + 1);
				}
				OptionMethod option = options.get(name);
				if (option == null) {
					throw new CommandLineException("Unknown argument: " + argument);
				}
				if (option.takesValue() && value == null) {
					if (index >= args.length) {
						throw new CommandLineException("Missing value for option " + name);
					}
					value = args[index++];
				} else if (!option.takesValue() && value != null) {
					throw new CommandLineException("Option " + name + " takes no value");
				}
				option.apply(name, value);
			}
		} catch (CommandLineException e) {
			printError(e.getMessage());
			printUsageAndExit();
		}
	}

	/** Prints the usage of this tool, listing all options, to standard error and exits with an error code. */
	protected void printUsageAndExit() {
		System.err.println("Usage: java " + getClass().getName() + " [options]");
		System.err.println("Options:");
		collectOptions().values().stream().distinct()
				.sorted(Comparator.comparing(option -> option.annotation.longName()))
				.forEach(option -> System.err.println(option.getUsage()));
		exit(ERROR_EXIT_CODE);
	}

	/** Prints the message and exits with an error code. Does not return. */
	protected void exitWithMessage(String message) {
		printError(message);
		exit(ERROR_EXIT_CODE);
	}

	/** Prints the message with the stack trace of the throwable and exits with an error code. Does not return. */
	protected void exitWithMessage(String message, Throwable throwable) {
		printError(message, throwable);
		exit(ERROR_EXIT_CODE);
	}

	/** Exits with the message (and an error code) if the condition is {@code false}. */
	protected void exitIfFalse(boolean condition, String message) {
		if (!condition) {
			exitWithMessage(message);
		}
	}

	/** Exits with the message (and an error code) if the condition is {@code true}. */
	protected void exitIfTrue(boolean condition, String message) {
		exitIfFalse(!condition, message);
	}

	/**
	 * Ends the program with the given exit code ({@link System#exit(int)}). Callers rely on this not to return, so an
	 * overriding method must throw instead of returning.
	 */
	protected void exit(int exitCode) {
		System.exit(exitCode);
	}

	/** Prints the message to standard output. */
	public static void printInfo(String message) {
		System.out.println(message);
	}

	/** Prints the message to standard error. */
	public static void printError(String message) {
		System.err.println(message);
	}

	/** Prints the message and the stack trace of the throwable to standard error. */
	public static void printError(String message, Throwable throwable) {
		System.err.println(message);
		throwable.printStackTrace(System.err);
	}

	/**
	 * Returns the options of this tool and its option handlers, keyed by their command line names (
	 * {@code --long-name} and, if present, {@code -x}).
	 */
	private Map<String, OptionMethod> collectOptions() {
		Map<String, OptionMethod> options = new LinkedHashMap<>();
		collectOptions(this, options);
		return options;
	}

	/** Adds the options of the given object (including those of its option handler fields) to the map. */
	private static void collectOptions(Object target, Map<String, OptionMethod> options) {
		Set<String> seenSignatures = new HashSet<>();
		for (Class<?> type = target.getClass(); type != null
				&& type != CommandLineBase.class; type = type.getSuperclass()) {
			for (Method method : type.getDeclaredMethods()) {
				Option annotation = method.getAnnotation(Option.class);
				// an overriding method was already registered for the subclass
				if (annotation == null || !seenSignatures.add(method.getName()
						+ Arrays.toString(method.getParameterTypes()))) {
					continue;
				}
				OptionMethod option = new OptionMethod(target, method, annotation);
				options.put(LONG_OPTION_PREFIX + annotation.longName(), option);
				if (annotation.shortName() != 0) {
					options.put(SHORT_OPTION_PREFIX + annotation.shortName(), option);
				}
			}
			for (Field field : type.getDeclaredFields()) {
				if (field.isAnnotationPresent(OptionHandler.class)) {
					collectOptions(readField(target, field), options);
				}
			}
		}
	}

	/** Returns the value of the option handler field of the given object. */
	private static Object readField(Object target, Field field) {
		try {
			field.setAccessible(true);
			return field.get(target);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Cannot read option handler " + field, e);
		}
	}

	/** Converts the value to the given parameter type of an option method. */
	private static Object convert(String value, Class<?> type) {
		if (type == String.class) {
			return value;
		}
		if (type == int.class || type == Integer.class) {
			try {
				return Integer.parseInt(value);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("not an integer number");
			}
		}
		if (type == long.class || type == Long.class) {
			try {
				return Long.parseLong(value);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("not an integer number");
			}
		}
		if (type == boolean.class || type == Boolean.class) {
			if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
				throw new IllegalArgumentException("expected true or false");
			}
			return Boolean.parseBoolean(value);
		}
		if (type.isEnum()) {
			return Arrays.stream(type.getEnumConstants()).filter(constant -> ((Enum<?>) constant).name()
					.equalsIgnoreCase(value)).findFirst().orElseThrow(
							() -> new IllegalArgumentException("expected one of " + getEnumNames(type)));
		}
		if (type == File.class) {
			return new File(value);
		}
		throw new IllegalStateException("Unsupported option parameter type " + type.getName());
	}

	/** Returns the constant names of the enum type, separated by {@code |}. */
	private static String getEnumNames(Class<?> enumType) {
		return Arrays.stream(enumType.getEnumConstants()).map(constant -> ((Enum<?>) constant).name())
				.collect(Collectors.joining("|"));
	}

	/** An {@link Option} method together with the object to call it on. */
	private record OptionMethod(Object target, Method method, Option annotation) {

		/** Whether the option takes a value (i.e. the method has a parameter). */
		private boolean takesValue() {
			return method.getParameterCount() > 0;
		}

		/**
		 * Calls the option method with the value (or without for flags).
		 *
		 * @param name
		 *            the name the option was given with on the command line.
		 */
		private void apply(String name, @Nullable String value) {
			try {
				method.setAccessible(true);
				if (takesValue()) {
					method.invoke(target, convert(value, method.getParameterTypes()[0]));
				} else {
					method.invoke(target);
				}
			} catch (IllegalArgumentException e) {
				throw new CommandLineException("Invalid value '" + value + "' for option " + name + ": "
						+ e.getMessage());
			} catch (InvocationTargetException e) {
				String prefix = "Option " + name + " failed: ";
				if (takesValue()) {
					prefix = "Invalid value '" + value + "' for option " + name + ": ";
				}
				Throwable cause = e.getCause();
				throw new CommandLineException(
						prefix + Objects.requireNonNullElse(cause.getMessage(), cause.toString()));
			} catch (IllegalAccessException e) {
				throw new IllegalStateException("Cannot call option method " + method, e);
			}
		}

		/** Returns the usage lines of this option: its names and value, then the indented description. */
		private String getUsage() {
			StringBuilder usage = new StringBuilder("  ");
			if (annotation.shortName() != 0) {
				usage.append(SHORT_OPTION_PREFIX).append(annotation.shortName()).append(", ");
			} else {
				usage.append("    ");
			}
			usage.append(LONG_OPTION_PREFIX).append(annotation.longName());
			if (takesValue()) {
				usage.append(' ').append(getValuePlaceholder(method.getParameterTypes()[0]));
			}
			List<String> descriptionLines = annotation.description().strip().lines().toList();
			for (String line : descriptionLines) {
				usage.append(System.lineSeparator()).append("        ").append(line);
			}
			return usage.toString();
		}

		/** Returns the placeholder for the value of the given type in the usage. */
		private static String getValuePlaceholder(Class<?> type) {
			if (type == boolean.class || type == Boolean.class) {
				return "<true|false>";
			}
			if (type.isEnum()) {
				return "<" + getEnumNames(type) + ">";
			}
			return "<" + type.getSimpleName().toLowerCase() + ">";
		}
	}

	/** A wrong command line argument, reported to the user together with the usage. */
	private static class CommandLineException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		/** Constructor. */
		private CommandLineException(String message) {
			super(message);
		}
	}
}
