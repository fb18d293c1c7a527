package com.melnevo.core.rest.client;

import org.atteo.classindex.IndexSubclasses;

/**
 * Marker interface for Retrofit generated clients. This interface allows via the {@link IndexSubclasses} annotation that we can find all
 * subclasses of this interface on our classpath.
 */
@IndexSubclasses
public interface IRetrofitApi {

}
