/*
 * Checks how ServerConfiguration.readFromProperties turns a Properties object into HTTP, logging,
 * worker, database and distribution settings, and how toInstanceConfiguration carries some of them
 * over. One test reads an empty set and pins every default. One sets each key and checks the
 * parsing details: trimming, letter case, empty values and comma lists. The last feeds one bad
 * value per key and expects a ConfigurationException that names that key. Each test builds its own
 * Properties, so no state is shared between tests.
 */
package com.melnevo.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.core.configuration.ConfigurationException;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.persistence.config.DatabaseConfiguration.EDatabaseType;

/** Tests reading the {@link ServerConfiguration} from properties. */
class ServerConfigurationTest {

	@Test
	void emptyPropertiesGiveDefaults() throws ConfigurationException {
		// An empty Properties leaves every key absent, so each value below is the reader's
		// default.
		ServerConfiguration configuration = ServerConfiguration.readFromProperties(new Properties());

		assertTrue(configuration.isHttpConfigured());
		assertEquals(8080, configuration.getHttpPort());
		assertFalse(configuration.isHttpsConfigured());
		// An absent bind hostname comes back as null, while the URL prefix and instance name
		// default to empty strings.
		assertNull(configuration.getBindHostname());
		assertEquals("", configuration.getUrlPrefix());
		assertEquals("", configuration.getInstanceName());
		assertEquals(ELogLevel.INFO, configuration.getServiceLogLevel());
		assertFalse(configuration.isServiceLogIncludeUsers());
		assertEquals(1, configuration.getNumWorkers());
		assertEquals(EDatabaseType.MEMORY, configuration.getDatabaseConfiguration().getDatabaseType());

		DistributionConfiguration distribution = configuration.getDistributionConfiguration();
		assertEquals(DistributionConfiguration.EDistributionLayer.LOCAL, distribution.getLayer());
		assertEquals(List.of(), distribution.getAddresses());
		assertFalse(distribution.isClientMode());
		assertFalse(distribution.getKubernetesConfiguration().isEnabled());

		// The instance configuration holds ports as Optionals: the default HTTP port 8080 is
		// present and HTTPS is empty because it was never configured.
		InstanceConfiguration instance = configuration.toInstanceConfiguration();
		assertEquals(Optional.of(8080), instance.getHttpPort());
		assertEquals(Optional.empty(), instance.getHttpsPort());
	}

	@Test
	void valuesAreRead() throws ConfigurationException {
		Properties properties = new Properties();
		// An empty server.port does not fall back to 8080 and does not fail; it switches HTTP off,
		// as the assertion on isHttpConfigured below shows.
		properties.setProperty("server.port", "");
		// Spaces around the number are trimmed, so " 8443 " is read as 8443; this run also sets
		// the key store path and certificate alias.
		properties.setProperty("server.https-port", " 8443 ");
		properties.setProperty("server.keystore-path", "keystore.p12");
		properties.setProperty("server.certificate-alias", "cert");
		properties.setProperty("server.bind-hostname", "localhost");
		properties.setProperty("server.url-prefix", "melnevo");
		properties.setProperty("server.instance-name", "main");
		// Enum and boolean values ignore case: "warn" gives WARN and "TRUE" gives true.
		properties.setProperty("server.service-log-level", "warn");
		properties.setProperty("server.service-log-include-users", "TRUE");
		properties.setProperty("engine.workers", "4");
		properties.setProperty("database.type", "rocksdb");
		properties.setProperty("distribution.layer", "hazelcast");
		// The list is split on commas, each entry is trimmed and empty entries are dropped, so
		// "a:5701, b ," becomes ["a:5701", "b"].
		properties.setProperty("distribution.addresses", "a:5701, b ,");
		properties.setProperty("distribution.public-address", "c");
		properties.setProperty("distribution.client-mode", "true");
		properties.setProperty("distribution.kubernetes.enabled", "true");
		properties.setProperty("distribution.kubernetes.namespace", "ns");
		properties.setProperty("distribution.kubernetes.service-name", "svc");
		ServerConfiguration configuration = ServerConfiguration.readFromProperties(properties);

		assertFalse(configuration.isHttpConfigured());
		assertEquals(8443, configuration.getHttpsPort());
		assertEquals("keystore.p12", configuration.getKeyStorePath());
		assertEquals("cert", configuration.getCertificateAlias());
		assertEquals("localhost", configuration.getBindHostname());
		assertEquals(ELogLevel.WARN, configuration.getServiceLogLevel());
		assertTrue(configuration.isServiceLogIncludeUsers());
		assertEquals(4, configuration.getNumWorkers());
		assertEquals(EDatabaseType.ROCKSDB, configuration.getDatabaseConfiguration().getDatabaseType());

		DistributionConfiguration distribution = configuration.getDistributionConfiguration();
		assertEquals(DistributionConfiguration.EDistributionLayer.HAZELCAST, distribution.getLayer());
		assertEquals(List.of("a:5701", "b"), distribution.getAddresses());
		assertEquals("c", distribution.getPublicAddress());
		assertTrue(distribution.isClientMode());
		assertTrue(distribution.getKubernetesConfiguration().isEnabled());
		assertEquals("ns", distribution.getKubernetesConfiguration().getNamespace());
		assertEquals("svc", distribution.getKubernetesConfiguration().getServiceName());
		// A Kubernetes setting that is not given defaults to an empty string rather than null.
		assertEquals("", distribution.getKubernetesConfiguration().getServiceLabelName());

		InstanceConfiguration instance = configuration.toInstanceConfiguration();
		assertEquals("main", instance.getInstanceName());
		assertEquals("melnevo", instance.getUrlPrefix());
		// HTTP was switched off by the empty port, so only the HTTPS port reaches the instance
		// configuration.
		assertEquals(Optional.empty(), instance.getHttpPort());
		assertEquals(Optional.of(8443), instance.getHttpsPort());
	}

	@Test
	void badValuesAreReported() {
		// Each pair sets a single key to a value the reader refuses: "yes" is not a boolean here,
		// although "TRUE" is. "8443" is a valid number, but unlike the run above it comes without
		// the key store path and certificate alias.
		for (String[] entry : new String[][] { { "server.port", "80a" }, { "engine.workers", "many" },
				{ "server.service-log-level", "loud" }, { "distribution.layer", "cloud" },
				{ "distribution.client-mode", "yes" }, { "server.https-port", "8443" } }) {
			// A fresh Properties per entry means only the one bad key is present, so the error can
			// only come from it.
			Properties properties = new Properties();
			properties.setProperty(entry[0], entry[1]);
			ConfigurationException exception = assertThrows(ConfigurationException.class,
					() -> ServerConfiguration.readFromProperties(properties));
			// The message must name the offending key; the message is also passed as the failure
			// text.
			assertTrue(exception.getMessage().contains(entry[0]), exception.getMessage());
		}
	}
}
