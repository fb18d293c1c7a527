package com.melnevo.service.framework;

import jakarta.ws.rs.container.ContainerRequestContext;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.glassfish.jersey.server.ExtendedUriInfo;
import org.glassfish.jersey.server.model.Invocable;
import org.glassfish.jersey.server.model.ResourceMethod;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Finds the framework annotations of the service method that a request was matched to. An annotation counts where it
 * stands on the method that declares the endpoint (possibly in an interface), on the method of the service class that
 * handles it, or on the service class, its super classes or its interfaces; the method's annotations come first.
 */
public class ResourceAnnotations {

	private ResourceAnnotations() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the elements that may carry the annotations of the matched service method, most specific first; empty if
	 * the request was matched to no service method.
	 */
	public static List<AnnotatedElement> getAnnotatedElements(ContainerRequestContext requestContext) {
		if (!(requestContext.getUriInfo() instanceof ExtendedUriInfo uriInfo)) {
			return List.of();
		}
		ResourceMethod resourceMethod = uriInfo.getMatchedResourceMethod();
		if (resourceMethod == null) {
			return List.of();
		}
		return getAnnotatedElements(resourceMethod);
	}

	/** Returns the elements that may carry the annotations of the given service method, most specific first. */
	public static List<AnnotatedElement> getAnnotatedElements(ResourceMethod resourceMethod) {
		Invocable invocable = resourceMethod.getInvocable();
		Set<AnnotatedElement> elements = new LinkedHashSet<>();
		elements.add(invocable.getDefinitionMethod());
		elements.add(invocable.getHandlingMethod());
		Class<?> handlerClass = invocable.getHandler().getHandlerClass();
		findOverriddenMethod(handlerClass, invocable.getDefinitionMethod()).ifPresent(elements::add);
		addTypeHierarchy(handlerClass, elements);
		addTypeHierarchy(invocable.getDefinitionMethod().getDeclaringClass(), elements);
		return new ArrayList<>(elements);
	}

	/** Returns the given annotation of the matched service method, empty if none of its elements carries it. */
	public static <A extends Annotation> Optional<A> find(ContainerRequestContext requestContext,
			Class<A> annotationClass) {
		return findFirst(getAnnotatedElements(requestContext), annotationClass);
	}

	/** Returns the given annotation of the given service method, empty if none of its elements carries it. */
	public static <A extends Annotation> Optional<A> find(ResourceMethod resourceMethod, Class<A> annotationClass) {
		return findFirst(getAnnotatedElements(resourceMethod), annotationClass);
	}

	/** Returns the annotation of the given class on the first of the given elements that carries one. */
	private static <A extends Annotation> Optional<A> findFirst(List<AnnotatedElement> elements,
			Class<A> annotationClass) {
		for (AnnotatedElement element : elements) {
			A annotation = element.getAnnotation(annotationClass);
			if (annotation != null) {
				return Optional.of(annotation);
			}
		}
		return Optional.empty();
	}

	/** Returns whether the matched service method carries the given annotation. */
	public static boolean isPresent(ContainerRequestContext requestContext,
			Class<? extends Annotation> annotationClass) {
		return find(requestContext, annotationClass).isPresent();
	}

	/** Returns the method of the given class that implements or overrides the given method, if it has one. */
	private static Optional<Method> findOverriddenMethod(Class<?> type, Method method) {
		try {
			return Optional.of(type.getMethod(method.getName(), method.getParameterTypes()));
		} catch (NoSuchMethodException e) {
			return Optional.empty();
		}
	}

	/** Adds the given type, its super classes and all their interfaces, the classes first. */
	private static void addTypeHierarchy(Class<?> type, Set<AnnotatedElement> elements) {
		List<Class<?>> interfaces = new ArrayList<>();
		for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
			elements.add(current);
			interfaces.addAll(List.of(current.getInterfaces()));
		}
		while (!interfaces.isEmpty()) {
			Class<?> currentInterface = interfaces.removeFirst();
			if (elements.add(currentInterface)) {
				interfaces.addAll(List.of(currentInterface.getInterfaces()));
			}
		}
	}
}
