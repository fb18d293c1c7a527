/*
 * Publishes one gauge, labeled by the lowercase status type, that reports 1 for the currently
 * active critical system state and 0 for every other known type. Each scrape reads the state from
 * the global index. If storage fails, the error is logged and this gauge produces no samples for
 * that scrape.
 */
package com.melnevo.service.monitoring.prometheus.collectors;

import com.melnevo.core.index.CriticalSystemStateIndex;
import com.melnevo.core.index.IndexLayer;

import io.prometheus.metrics.core.metrics.GaugeWithCallback;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;

public class CriticalSystemStateCollector extends IndexCallbackMetricsProviderBase {

	private static final Logger LOGGER = LogManager.getLogger();

	public CriticalSystemStateCollector(IndexLayer indexLayer) {
		super(indexLayer);
		GaugeWithCallback.builder()
				.name("critical_system_event")
				.help("Count of currently active critical system events.")
				.labelNames("type")
				.callback(this::collectCriticalSystemStates)
				.register();
	}

	private void collectCriticalSystemStates(GaugeWithCallback.Callback cb) {
		CriticalSystemStateIndex criticalSystemStateIndex;
		try {
			criticalSystemStateIndex = indexLayer.openGlobalIndex(CriticalSystemStateIndex.class);
			CriticalSystemStateIndex.CriticalSystemStatus status = criticalSystemStateIndex.getStatus();

			// Starting from all enum values gives every type a sample. For example, with three
			// types and one active, the scrape yields one 1 and two 0s.
			Set<CriticalSystemStateIndex.ECriticalSystemStatusType> types =
					Arrays.stream(CriticalSystemStateIndex.ECriticalSystemStatusType.values())
							.collect(Collectors.toCollection(HashSet::new));

			// A null status means no state is active, so every type is reported as 0.
			if (status != null) {
				cb.call(1, status.getStatusType().name().toLowerCase());
				types.remove(status.getStatusType());
			}

			for (CriticalSystemStateIndex.ECriticalSystemStatusType type : types) {
				cb.call(0, type.name().toLowerCase());
			}

		} catch (StorageException e) {
			LOGGER.error("Could not collect critical system states.", e);
		}
	}

}
