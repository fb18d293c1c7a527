/*
 * Turns a Retrofit Call into its body by running it synchronously through
 * Retrofit.executeServiceCall as soon as the adapter is applied. An empty result is returned as
 * null.
 */
package com.melnevo.core.rest.client.calladapter;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.Retrofit;

import java.lang.reflect.Type;
import java.util.Optional;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

import retrofit2.Call;
import retrofit2.CallAdapter;

/**
 * This call adapter simply executes the call and returns the response body.
 */
final class SynchronousBodyCallAdapter<R> implements CallAdapter<R, Object> {
    private final Type responseType;

    SynchronousBodyCallAdapter(Type responseType) {
        this.responseType = responseType;
    }

    @Override
    public @NonNull Type responseType() {
        return responseType;
    }

    @Override
    public @Nullable Object adapt(@NonNull Call<R> call) {
        try {
            Optional<R> response = Retrofit.executeServiceCall(call);
            return response.orElse(null);
        } catch (ServiceCallException e) {
            // sneakyThrow never returns, and the throw only satisfies the compiler. The
            // ServiceCallException reaches the caller unwrapped even though adapt does not declare
            // it.
            throw sneakyThrow(e);
        }
    }

    // Rethrows the checked exception without having to declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
