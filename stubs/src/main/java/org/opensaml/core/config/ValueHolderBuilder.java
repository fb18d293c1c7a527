// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.core.config;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.XMLObjectBuilder;

/**
 * Builds plain value holders for a SAML object interface: each setter stores its value, the matching getter returns
 * it (null if never set), getters of lists return a live list, default methods run as written.
 *
 * @param <T> the SAML object interface
 */
final class ValueHolderBuilder<T extends XMLObject> implements XMLObjectBuilder<T> {

	private final Class<T> type;

	ValueHolderBuilder(Class<T> type) {
		this.type = type;
	}

	/**
	 * Creates an empty value holder.
	 */
	@Override
	public T buildObject(QName elementName) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new ValueHolder()));
	}

	/** Stores the values of one object by property name. */
	private final class ValueHolder implements InvocationHandler {

		private final Map<String, Object> values = new HashMap<>();

		/**
		 * Handles a call on the value holder.
		 */
		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String name = method.getName();
			if (method.isDefault()) {
				return InvocationHandler.invokeDefault(proxy, method, args);
			}
			if (method.getDeclaringClass() == Object.class) {
				return switch (name) {
					case "equals" -> proxy == args[0];
					case "hashCode" -> System.identityHashCode(proxy);
					default -> type.getSimpleName() + values;
				};
			}
			String property = name.substring(3);
			if (name.startsWith("set")) {
				values.put(property, args[0]);
				return null;
			}
			if (method.getReturnType() == List.class) {
				return values.computeIfAbsent(property, key -> new ArrayList<>());
			}
			return values.get(property);
		}
	}
}
