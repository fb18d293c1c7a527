/*
 * Lists SonarLint rule options to migrate: one list maps old rule names and analysis groups onto
 * new ones, and the other deletes the options of rules that no longer exist. Renamed entries go
 * through createMergingFindingReplacement, which turns its arguments into a
 * ConfigurationOptionReplacement with the MERGE conflict resolution strategy. Removed entries are
 * plain ConfigurationOptionDeletion objects that give a rule name and its group. Both lists are
 * public constants built with Arrays.asList, so their size is fixed.
 */
package com.melnevo.index.migration;

import com.melnevo.index.migration.finding.ConfigurationOptionDeletion;
import com.melnevo.index.migration.finding.ConfigurationOptionMigrationBase;
import com.melnevo.index.migration.finding.ConfigurationOptionReplacement;

import java.util.Arrays;
import java.util.List;

/**
 * Migrations for SonarLint rules that were removed or renamed.
 */
public class MigrationVersion118SonarlintRules {

	/**
	 * Each call gives old name, new name, old group, new group. Several old names lead to the same
	 * new name: the java:S1821 entries from Nesting Depth and from Complexity both end at the
	 * quoted switch title in Complexity, and java:S2325 and java:S3329 each have two such entries.
	 * With these, more than one old option can reach one target, a conflict the MERGE strategy
	 * passed by the helper resolves. Some entries change only the name, as java:S1113 fixes a
	 * spelling within Error-prone Practices; others change both, as java:S1449 moves from
	 * Compatibility to Error-prone Practices.
	 */
	public static final List<ConfigurationOptionMigrationBase> MIGRATION_118_RENAMED_RULES_MIGRATIONS = Arrays.asList(
			createMergingFindingReplacement("The Object.finalize() method should not be overriden (java:S1113)",
					"The Object.finalize() method should not be overridden (java:S1113)", "Error-prone Practices", "Error-prone Practices"),
			createMergingFindingReplacement("Locale should be used in String operations (java:S1449)",
					"String operations should not rely on the default system locale (java:S1449)", "Compatibility", "Error-prone Practices"),
			createMergingFindingReplacement("Generic wildcard types should not be used in return parameters (java:S1452)",
					"Generic wildcard types should not be used in return types (java:S1452)", "Bad Practice", "Bad Practice"),
			createMergingFindingReplacement("Tests should not be ignored (java:S1607)",
					"JUnit4 @Ignored and JUnit5 @Disabled annotations should be used to disable tests and should provide a rationale (java:S1607)",
					"Disabled Tests", "Test Smells"),
			createMergingFindingReplacement("\"switch\" statements should not be nested (java:S1821)",
					"\"switch\" statements and expressions should not be nested (java:S1821)", "Nesting Depth", "Complexity"),
			createMergingFindingReplacement("switch statements and expressions should not be nested (java:S1821)",
					"\"switch\" statements and expressions should not be nested (java:S1821)", "Complexity", "Complexity"),
			createMergingFindingReplacement("Synchronization should not be based on Strings or boxed primitives (java:S1860)",
					"Synchronization should not be done on instances of value-based classes (java:S1860)", "Concurrency", "Concurrency"),
			createMergingFindingReplacement("\"private\" methods that don't access instance data should be \"static\" (java:S2325)",
					"\"private\" and \"final\" methods that don't access instance data should be \"static\" (java:S2325)", "Design Flaws", "Bad Practice"),
			createMergingFindingReplacement("private and \"final\" methods that don't access instance data should be \"static\" (java:S2325)",
					"\"private\" and \"final\" methods that don't access instance data should be \"static\" (java:S2325)", "Bad Practice", "Bad Practice"),
			createMergingFindingReplacement("Cypher Block Chaining IV's should be random and unique (java:S3329)",
					"Cipher Block Chaining IVs should be unpredictable (java:S3329)", "Weak Cryptography", "Weak Cryptography"),
			createMergingFindingReplacement("Cipher Block Chaining IV's should be unpredictable (java:S3329)",
					"Cipher Block Chaining IVs should be unpredictable (java:S3329)", "Weak Cryptography", "Weak Cryptography"),
			createMergingFindingReplacement("\"@RequestMapping\" methods should be \"public\" (java:S3751)",
					"\"@RequestMapping\" methods should not be \"private\" (java:S3751)", "Insufficient Authority Checks", "Insufficient Authority Checks"),
			createMergingFindingReplacement("Authentication should not rely on insecure \"PasswordEncoder\" (java:S5344)",
					"Passwords should not be stored in plain-text or with a fast hashing algorithm (java:S5344)", "Weak Cryptography", "Hard-Coded Credentials"),
			createMergingFindingReplacement("@Deprecated code marked for removal should never be used (java:S5738)",
					"\"@Deprecated\" code marked for removal should never be used (java:S5738)", "API Misuse", "API Misuse"),
			createMergingFindingReplacement("Regex repetition pattern's body should not match the empty String (java:S5842)",
					"Repeated patterns in regular expressions should not match the empty string (java:S5842)", "Error Practice", "Error-prone Practices"),
			createMergingFindingReplacement("Case insensitive Unicode regular expressions should enable the \u201a\u00c4\u00faUNICODE_CASE\u201a\u00c4\u00f9 flag (java:S5866)",
					"Case insensitive Unicode regular expressions should enable the \u201cUNICODE_CASE\u201d flag (java:S5866)", "Possible Bugs", "Possible Bugs"),
			createMergingFindingReplacement("Jump statements should not be followed by dead code (kotlin:S1763)",
					"All code should be reachable (kotlin:S1763)", "Possible Bugs", "Possible Bugs"),
			createMergingFindingReplacement("empty() should be used to test for emptiness (php:S1155)",
					"\"empty()\" should be used to test for emptiness (php:S1155)", "Modernization", "Modernization"),
			createMergingFindingReplacement("switch statements should not be nested (php:S1821)",
					"\"switch\" statements should not be nested (php:S1821)", "Complexity", "Complexity"),
			createMergingFindingReplacement("Dead stores should be removed (php:S1854)",
					"Unused assignments should be removed (php:S1854)", "Possible Bugs", "Unused Code"),
			createMergingFindingReplacement("Databases should be password-protected (php:S2115)",
					"A secure password should be used when connecting to a database (php:S2115)", "Insufficient Authority Checks", "Hard-Coded Credentials"),
			createMergingFindingReplacement("Weak SSL protocols should not be used (php:S4423)",
					"Weak SSL/TLS protocols should not be used (php:S4423)", "Weak Cryptography", "Weak Cryptography"),
			createMergingFindingReplacement("Exception should not be created without being thrown (php:S3984)",
					"Exceptions should not be created without being thrown (php:S3984)", "Possible Bugs", "Possible Bugs"),
			createMergingFindingReplacement("JUnit assertions should include messages (java:S2698)",
					"Test assertions should include messages (java:S2698)", "Test Smells", "Assertions"),
			createMergingFindingReplacement("Java 8 features should be preferred to Guava (java:S4738)",
					"Java features should be preferred to Guava (java:S4738)", "Modernization", "Discouraged APIs"),
			createMergingFindingReplacement("Classes should not be too complex (php:S1311)",
					"Cyclomatic Complexity of classes should not be too high (php:S1311)", "Complexity", "Complexity"),
			createMergingFindingReplacement("Exception should not be created without being thrown (java:S3984)",
					"Exceptions should not be created without being thrown (java:S3984)", "Possible Bugs", "Possible Bugs"),
			createMergingFindingReplacement("Functions should not be too complex (php:S1541)",
					"Cyclomatic Complexity of functions should not be too high (php:S1541)", "Complexity", "Complexity"),
			createMergingFindingReplacement("Databases should be password-protected (java:S2115)",
					"A secure password should be used when connecting to a database (java:S2115)", "Insufficient Authority Checks", "Hard-Coded Credentials"),
			createMergingFindingReplacement("Literal boolean values should not be used in assertions (java:S2701)",
					"Literal boolean values and nulls should not be used in assertions (java:S2701)", "Test Smells", "Assertions"),
			createMergingFindingReplacement("Cryptographic keys should not be too short (php:S4426)",
					"Cryptographic keys should be robust (php:S4426)", "Weak Cryptography", "Weak Cryptography"),
			createMergingFindingReplacement("SSL/TLS certificates chain of trust verification should not be disabled (php:S4830)",
					"Server certificates should be verified during SSL/TLS connections (php:S4830)", "Insufficient Authority Checks", "Critical and Suspicious Statements"),
			createMergingFindingReplacement("Jump statements should not be followed by dead code (php:S1763)",
					"All code should be reachable (php:S1763)", "Possible Bugs", "Possible Bugs")
	);

	public static final List<ConfigurationOptionMigrationBase> MIGRATION_118_REMOVED_RULES_MIGRATIONS = Arrays.asList(
			new ConfigurationOptionDeletion("\"DefaultMessageListenerContainer\" instances should not drop messages during restarts (java:S3439)",
					"Possible Bugs"),
			new ConfigurationOptionDeletion("Credentials should not be hard-coded (kotlin:S2068)", "Hard-Coded Credentials"),
			new ConfigurationOptionDeletion("\"javax.crypto.NullCipher\" should not be used for anything other than testing (java:S2258)", "Weak Cryptography"),
			new ConfigurationOptionDeletion("Deprecated \"${pom}\" properties should not be used (java:S3421)", "TODO"),
			new ConfigurationOptionDeletion("\"@RequestMapping\" methods should specify HTTP method (java:S3752)", "Insufficient Authority Checks"),
			new ConfigurationOptionDeletion("Duplicate values should not be passed as arguments (java:S4142)", "Possible Bugs"),
			new ConfigurationOptionDeletion("Credentials should not be hard-coded (:S2068)", "Hard-Coded Credentials"),
			new ConfigurationOptionDeletion("\"indexOf\" checks should use a start position (java:S2912)", "Bad Practice"),
			new ConfigurationOptionDeletion("SHA-1 and Message-Digest hash algorithms should not be used in secure contexts (java:S2070)", "Weak Cryptography"),
			new ConfigurationOptionDeletion("Group ids should follow a naming convention (java:S3419)", "TODO"),
			new ConfigurationOptionDeletion("\"SingleConnectionFactory\" instances should be set to \"reconnectOnException\" (java:S3438)", "Possible Bugs"),
			new ConfigurationOptionDeletion("String function use should be optimized for single characters (java:S3027)", "Runtime Performance"),
			new ConfigurationOptionDeletion("\"action\" mappings should not have too many \"forward\" entries (java:S3373)", "Design Flaws"),
			new ConfigurationOptionDeletion("Hibernate should not update database schemas (java:S3822)", "TODO"),
			new ConfigurationOptionDeletion("HTTP referers should not be relied on (java:S2089)", "Insufficient Authority Checks"),
			new ConfigurationOptionDeletion("Struts validation forms should have unique names (java:S3374)", "Unsanitized User Input"),
			new ConfigurationOptionDeletion("Cryptographic RSA algorithms should always incorporate OAEP (Optimal Asymmetric Encryption Padding) (java:S2277)", "Weak Cryptography"),
			new ConfigurationOptionDeletion("EJB interceptor exclusions should be declared as annotations (java:S3282)", "Bad Practice"),
			new ConfigurationOptionDeletion("JUnit framework methods should be declared properly (java:S2391)", "Test Smells"),
			new ConfigurationOptionDeletion("Function argument names should be unique (php:S1536)", "Possible Bugs"),
			new ConfigurationOptionDeletion("SMTP SSL connection should check server identity (java:S4499)", "Insufficient Authority Checks"),
			new ConfigurationOptionDeletion("Security constraints should be defined (java:S3369)", "Insufficient Authority Checks"),
			new ConfigurationOptionDeletion("XML transformers should be secured (java:S4435)", "External Entities"),
			new ConfigurationOptionDeletion("LDAP deserialization should be disabled (java:S4434)", "Potential Injection"),
			new ConfigurationOptionDeletion("Cyclomatic Complexity of classes should not be too high (java:S1311)", "Complexity"),
			new ConfigurationOptionDeletion("Classes should not be too complex (java:S1311)", "Complexity"),
			new ConfigurationOptionDeletion("\"HostnameVerifier.verify\" should not always return true (java:S3510)", "Insufficient Authority Checks"),
			new ConfigurationOptionDeletion("Short-circuit logic should be used to prevent null pointer dereferences in conditionals (java:S1697)", "Possible Bugs"),
			new ConfigurationOptionDeletion("Neither DES (Data Encryption Standard) nor DESede (3DES) should be used (java:S2278)", "Weak Cryptography"),
			new ConfigurationOptionDeletion("Useless \"if(true) {...}\" and \"if(false){...}\" blocks should be removed (java:S1145)", "Unused Code"),
			new ConfigurationOptionDeletion("AES encryption algorithm should be used with secured mode (java:S4432)", "Weak Cryptography"),
			new ConfigurationOptionDeletion("Regex patterns and their sub-patterns should not always fail (java:S5840)", "Potential Bugs"),
			new ConfigurationOptionDeletion("\"@Import\"s should be preferred to \"@ComponentScan\"s (java:S4603)", "Runtime Performance"),
			new ConfigurationOptionDeletion("Web applications should not have a \"main\" method (java:S2653)", "Critical and Suspicious Statements"),
			new ConfigurationOptionDeletion("Throwable.printStackTrace(...) should not be called (java:S1148)", "Imprecise Handling"),
			new ConfigurationOptionDeletion("Default EJB interceptors should be declared in \"ejb-jar.xml\" (java:S3281)", "Insufficient Authority Checks"),
			new ConfigurationOptionDeletion("\"instanceof\" operators that always return \"true\" or \"false\" should be removed (java:S1850)", "Possible Bugs"),
			new ConfigurationOptionDeletion("Artifact ids should follow a naming convention (java:S3420)", "TODO"),
			new ConfigurationOptionDeletion("\"File.createTempFile\" should not be used to create a directory (java:S2976)", "Critical and Suspicious Statements"),
			new ConfigurationOptionDeletion("Dependencies should not have \"system\" scope (java:S3422)", "TODO"),
			new ConfigurationOptionDeletion("\"HttpOnly\" should be set on cookies (php:S3330)", "Insufficient Authority Checks"),
			new ConfigurationOptionDeletion("Defined filters should be used (java:S3355)", "Insufficient Authority Checks"),
			new ConfigurationOptionDeletion("pom elements should be in the recommended order (java:S3423)", "TODO"),
			new ConfigurationOptionDeletion("@FunctionalInterface annotation should be used to flag Single Abstract Method interfaces (java:S1609)", "Design Flaws"),
			new ConfigurationOptionDeletion("Credentials should not be hard-coded (php:S2068)", "Hard-Coded Credentials")
	);

	/**
	 * Takes both names first and both groups after, then reorders them into the constructor's
	 * order of old name, old group, new name, new group. For java:S1449, the old title and
	 * Compatibility become the old option, and the new title and Error-prone Practices become the
	 * new one. The static lists call this method during their own initialization; it reads no
	 * static field, so it does not matter that it is declared below them.
	 */
	private static ConfigurationOptionReplacement createMergingFindingReplacement(String oldFindingName, String newFindingName, String oldAnalysisGroup, String newAnalysisGroup) {
		// All four values are plain strings, so mixing up their order still compiles but points
		// the migration at the wrong option.
		return new ConfigurationOptionReplacement(
				oldFindingName, oldAnalysisGroup, newFindingName,
				newAnalysisGroup, ConfigurationOptionMigrationBase.EConflictResolutionStrategy.MERGE
		);
	}
}
