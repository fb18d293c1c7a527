package com.melnevo.service.framework;

import com.fasterxml.jackson.jakarta.rs.base.JsonMappingExceptionMapper;
import com.fasterxml.jackson.jakarta.rs.base.JsonParseExceptionMapper;
import com.fasterxml.jackson.jakarta.rs.json.JacksonJsonProvider;
import com.melnevo.core.config.ServerConfiguration;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.service.framework.authentication.AuthenticationFilter;
import com.melnevo.service.framework.authorization.PermissionFilter;
import com.melnevo.service.framework.cache.CacheControlFeature;
import com.melnevo.service.framework.cache.ETagFilter;
import com.melnevo.service.framework.logging.CriticalEventLogger;
import com.melnevo.service.framework.logging.ErrorResponseLoggingFilter;
import com.melnevo.service.framework.logging.ICriticalEventLogger;
import com.melnevo.service.framework.parameter.ServiceParameterConverterProvider;
import com.melnevo.service.framework.versioning.PublicApiModelProcessor;
import com.melnevo.service.framework.versioning.PublicApiVersionFilter;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.core.Feature;
import jakarta.ws.rs.core.FeatureContext;

import java.util.function.Supplier;

import org.glassfish.jersey.inject.hk2.AbstractBinder;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.process.internal.RequestScoped;
import org.glassfish.jersey.server.ContainerRequest;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The service framework as one JAX-RS feature: registered with the Jersey application of the server, it hands each
 * service its per-request {@link IMelnevoServiceInfo} and {@link ICriticalEventLogger} (for {@code @Context}
 * injection), signs in the users ({@link AuthenticationFilter}), enforces the permission annotations
 * ({@link PermissionFilter}), sets the cache headers and answers conditional requests ({@link CacheControlFeature},
 * {@link ETagFilter}), converts the framework's parameter types, serves the public API also under versioned paths
 * ({@link PublicApiModelProcessor}, {@link PublicApiVersionFilter}), reads and writes JSON with the mapper of
 * {@link JsonUtils} (a request body that is no valid JSON of its type answers 400), reads multi-part requests and
 * maps the services' exceptions to their status codes ({@link ServiceExceptionMapper}).
 */
public class MelnevoServiceFeature implements Feature {

	/** The server-wide environment of the services. */
	private final MelnevoServiceEnvironment environment;

	/**
	 * Constructor.
	 *
	 * @throws StorageException
	 *             if the global storage, which the sign-in reads, cannot be opened.
	 */
	public MelnevoServiceFeature(IndexLayer indexLayer, ILockProvider lockProvider,
			ServerConfiguration serverConfiguration) throws StorageException {
		this.environment = new MelnevoServiceEnvironment(indexLayer, lockProvider, serverConfiguration);
	}

	@Override
	public boolean configure(FeatureContext context) {
		context.register(new AbstractBinder() {
			@Override
			protected void configure() {
				bind(environment).to(MelnevoServiceEnvironment.class);
				bindFactory(ServiceInfoSupplier.class).to(IMelnevoServiceInfo.class).in(RequestScoped.class);
				bindFactory(CriticalEventLoggerSupplier.class).to(ICriticalEventLogger.class).in(RequestScoped.class);
			}
		});
		context.register(new AuthenticationFilter(environment));
		context.register(new PermissionFilter(environment));
		context.register(new ETagFilter(environment));
		if (!context.getConfiguration().isRegistered(CacheControlFeature.class)) {
			context.register(CacheControlFeature.class);
		}
		context.register(new ErrorResponseLoggingFilter());
		context.register(new ServiceParameterConverterProvider());
		context.register(new PublicApiModelProcessor());
		context.register(new PublicApiVersionFilter());
		context.register(new JacksonJsonProvider(JsonUtils.getObjectMapper()));
		context.register(JsonParseExceptionMapper.class);
		context.register(JsonMappingExceptionMapper.class);
		if (!context.getConfiguration().isRegistered(MultiPartFeature.class)) {
			context.register(MultiPartFeature.class);
		}
		for (ServiceExceptionMapper<?> mapper : ServiceExceptionMapper.createAll()) {
			context.register(mapper);
		}
		return true;
	}

	/** Supplies the {@link IMelnevoServiceInfo} of the current request. */
	public static class ServiceInfoSupplier implements Supplier<IMelnevoServiceInfo> {

		/** The server-wide environment. */
		@Inject
		private MelnevoServiceEnvironment environment;

		/** The current request. */
		@Inject
		private Provider<ContainerRequest> request;

		@Override
		public IMelnevoServiceInfo get() {
			return MelnevoServiceInfo.of(environment, request.get());
		}
	}

	/** Supplies the {@link ICriticalEventLogger} of the current request. */
	public static class CriticalEventLoggerSupplier implements Supplier<ICriticalEventLogger> {

		/** The server-wide environment. */
		@Inject
		private MelnevoServiceEnvironment environment;

		/** The current request. */
		@Inject
		private Provider<ContainerRequest> request;

		@Override
		public ICriticalEventLogger get() {
			ContainerRequest currentRequest = request.get();
			return new CriticalEventLogger(currentRequest, MelnevoServiceInfo.of(environment, currentRequest));
		}
	}
}
