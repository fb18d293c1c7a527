/*
 * Registers the CDI extension for the OperationScoped scope through a nested CdiConfiguration that
 * the initialization context applies.
 */
package com.melnevo.core.cdi;

import com.melnevo.core.cdi.scope.CustomScopeExtensionBase;

class OperationScopedExtension extends CustomScopeExtensionBase<OperationScoped> {
	private OperationScopedExtension() {
		super(OperationScoped.class);
	}

	@SuppressWarnings("unused") // Instantiated via SPI
	private static class Configuration implements CdiConfiguration {
		public Configuration() {
		}

		@Override
		public void configure(CdiInitializationContext context) {
			// Each call creates a new extension, so every configured context gets its own
			// instance.
			context.addExtension(new OperationScopedExtension());
		}
	}
}
