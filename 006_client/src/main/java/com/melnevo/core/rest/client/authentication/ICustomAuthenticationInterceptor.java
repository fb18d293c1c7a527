package com.melnevo.core.rest.client.authentication;

import okhttp3.Interceptor;

/** This is used to specify custom authentication methods for the rest client. */
public interface ICustomAuthenticationInterceptor extends Interceptor {
}
