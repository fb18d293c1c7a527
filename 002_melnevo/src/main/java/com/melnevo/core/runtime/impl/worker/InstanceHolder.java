package com.melnevo.core.runtime.impl.worker;

import com.google.common.base.Suppliers;

import jakarta.enterprise.inject.Instance;

import java.util.Objects;
import java.util.function.Supplier;

import org.solmerio.lib.commons.lang.SilentAutoClosable;

/**
 * Struct to hold and lazily obtain an instance from a CDI {@link Instance.Handle} and ensure that
 * {@link Instance.Handle#close()} is called.
 */
interface InstanceHolder<T> extends SilentAutoClosable {

	/** Get the instance contained in this holder. The instance is created on the first call. */
	T get();

	@Override
	void close();

	/** Create a new instance holder for the given {@link Instance.Handle}. */
	static <T> InstanceHolder<T> of(Instance.Handle<T> handle) {
		Objects.requireNonNull(handle, "handle");
		// The holder owns the handle: closing it destroys the CDI instance even when get was never
		// called.
		return new InstanceHolder<>() {
			// Memoizing makes every get return the same instance, and none is created unless get
			// is called.
			private final Supplier<T> s = Suppliers.memoize(handle::get);

			@Override
			public T get() {
				return s.get();
			}

			@Override
			public void close() {
				handle.close();
			}
		};
	}
}
