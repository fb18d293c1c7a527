package com.melnevo.core.rest.client.calladapter;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Retrofit;

/**
 * This adapter automatically executes the calls which call adapters will be created for. If the return type is
 * Call, no adapter is created and null is returned.
 */
public final class SynchronousCallAdapterFactory extends CallAdapter.Factory {
    @Override
    public @Nullable CallAdapter<?, ?> get(@NonNull Type returnType, Annotation @NonNull [] annotations,
    		@NonNull Retrofit retrofit) {
        // if the return type is Call, this factory does not handle it and returns null
        // (see CallAdapter.Factory.get documentation)
        if (getRawType(returnType) == Call.class) {
            // Returning null lets Retrofit fall through to the next factory or its built-in
            // handling, so a declared Call stays asynchronous-capable.
            return null;
        }

        // Every other return type, including plain body types, is executed immediately when the
        // service method is called.
        return new SynchronousBodyCallAdapter<>(returnType);
    }
}
