package com.melnevo.core.cdi;

import com.melnevo.core.index.IndexLayer;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.inject.Produces;

import java.util.Objects;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * CDI producer for application-wide Melnevo beans.
 * <p>
 * Holds the {@link IndexLayer} and produces beans derived from it.
 */
@NullMarked
@ApplicationScoped
public class MelnevoInfrastructureProducer {

	/**
	 * Null until initialize() runs; the producers below fail fast instead of yielding null.
	 */
	private @Nullable IndexLayer indexLayer;

	/** Called once during server startup. */
	public void initialize(IndexLayer indexLayer) {
		// Rejects a second call, even with the same layer, so the produced application-scoped
		// IndexLayer never changes once it has been injected.
		if (this.indexLayer != null) {
			throw new IllegalStateException("IndexLayer already initialized");
		}
		this.indexLayer = Objects.requireNonNull(indexLayer, "indexLayer");
	}

	@Produces
	@ApplicationScoped
	public IndexLayer getIndexLayer() {
		// Fails when a bean is first created before initialize() has run; being application
		// scoped, the result is then cached.
		return Objects.requireNonNull(indexLayer,
				"IndexLayer not initialized. Call initialize() during server startup.");
	}

	/**
	 * Delegates to {@link IndexLayer#getMessageBroker()} on the {@link IndexLayer} that has been
	 * {@link #initialize(IndexLayer) initialized} already.
	 */
	@Produces
	@ApplicationScoped
	public IMessageBroker getMessageBroker() {
		// Also throws when initialize() has not run yet, through getIndexLayer().
		return getIndexLayer().getMessageBroker();
	}

}
