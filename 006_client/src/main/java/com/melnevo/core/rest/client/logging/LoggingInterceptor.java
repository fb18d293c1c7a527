/*
 * Logs each HTTP exchange as two multi-line log events by wrapping OkHttp's
 * HttpLoggingInterceptor. The delegate's lines are collected in a per-call list instead of being
 * logged one by one. A DelegatingChain flushes the collected request lines just before the request
 * is passed on, and a finally block flushes the remaining lines as the response message. Both
 * messages carry one ID taken from a counter shared by all instances.
 */
package com.melnevo.core.rest.client.logging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.jetbrains.annotations.NotNull;
import org.jspecify.annotations.NonNull;

/** An interceptor which logs HTTP requests and responses. */
public final class LoggingInterceptor implements Interceptor {

    /**
     * The counter is shared by every interceptor and is atomic, so concurrent calls get distinct
     * IDs starting at 0. Past Integer.MAX_VALUE, getAndIncrement wraps to negative values.
     */
    private static final IntSupplier REQUEST_ID_FACTORY = new IntSupplier() {
        private final AtomicInteger integer = new AtomicInteger(0);

        @Override
        public int getAsInt() {
            return integer.getAndIncrement();
        }
    };

    private final HttpLoggingInterceptor.Level contentLevel;
    private final Logger logger;
    private final Level loggingLevel;

    /**
     * Creates a new interceptor instance.
     *
     * @param contentLevel the level of detail logged for the HTTP request and response.
     * @param loggingLevel the log level used for the messages.
     * @param logger       the logger used to log the messages.
     */
    public LoggingInterceptor(HttpLoggingInterceptor.Level contentLevel, Level loggingLevel, Logger logger) {
        CCSMAssert.isNotNull(contentLevel, () -> "Expected \"%s\" to be not null".formatted("contentLevel"));
        CCSMAssert.isNotNull(loggingLevel, () -> "Expected \"%s\" to be not null".formatted("loggingLevel"));
        CCSMAssert.isNotNull(logger, () -> "Expected \"%s\" to be not null".formatted("logger"));

        this.contentLevel = contentLevel;
        this.loggingLevel = loggingLevel;
        this.logger = logger;
    }

    @Override
    public @NonNull Response intercept(@NonNull Chain chain) throws IOException {
        // This skips creating the delegate and the message list when nothing would be logged.
        if (!logger.isEnabled(loggingLevel) || contentLevel == HttpLoggingInterceptor.Level.NONE) {
            return chain.proceed(chain.request());
        }

        int requestId = REQUEST_ID_FACTORY.getAsInt();
        List<String> messageSnippets = new ArrayList<>();
        try {
            // A new delegate is needed for each call because its sink appends to this call's own
            // list.
            HttpLoggingInterceptor delegate = new HttpLoggingInterceptor(messageSnippets::add).setLevel(contentLevel);
            // HttpLoggingInterceptor writes the request lines before it calls proceed, so the
            // callback logs them as one "Request" message before any network work begins.
            return delegate.intercept(new DelegatingChain(chain,
                    () -> logger.atLevel(loggingLevel).log(buildMessage(requestId, messageSnippets, true))));
        } finally {
            // This runs even when the call throws, so the failure lines the delegate wrote are
            // still logged under the same ID.
            logger.atLevel(loggingLevel).log(buildMessage(requestId, messageSnippets, false));
        }
    }

    /**
     * For example, ID 7 with snippets "--> GET /a" and "--> END GET" gives "Request: 7\n--> GET
     * /a\n--> END GET".
     */
    private String buildMessage(int requestId, Collection<String> messages, boolean request) {
        String prefix = request ? "Request" : "Response";
        String message = Stream.concat(Stream.of(prefix + ": " + requestId), messages.stream())
                .collect(Collectors.joining("\n"));

        // Clearing the list keeps the request lines from being repeated in the response message
        // that follows.
        messages.clear();
        return message;
    }

    /**
     * Forwards every call to the wrapped chain and runs onProceed only when the request is sent
     * on.
     */
    private static record DelegatingChain(@NonNull Chain delegate, Runnable onProceed) implements Chain {
        @Override
        public @NonNull Call call() {
            return delegate.call();
        }

        @Override
        public int connectTimeoutMillis() {
            return delegate.connectTimeoutMillis();
        }

        @Override
        public Connection connection() {
            return delegate.connection();
        }

        @Override
        public @NonNull Response proceed(@NonNull Request request) throws IOException {
            onProceed.run();
            return delegate.proceed(request);
        }

        @Override
        public int readTimeoutMillis() {
            return delegate.readTimeoutMillis();
        }

        @Override
        public @NonNull Request request() {
            return delegate.request();
        }

        @Override
        public @NonNull Chain withConnectTimeout(int timeout, @NonNull TimeUnit unit) {
            // Each derived chain with a new timeout is wrapped again, so the callback is not lost
            // when a timeout changes.
            return new DelegatingChain(delegate.withConnectTimeout(timeout, unit), onProceed);
        }

        @Override
        public @NotNull Chain withReadTimeout(int timeout, @NonNull TimeUnit unit) {
            return new DelegatingChain(delegate.withReadTimeout(timeout, unit), onProceed);
        }

        @Override
        public @NotNull Chain withWriteTimeout(int timeout, @NonNull TimeUnit unit) {
            return new DelegatingChain(delegate.withWriteTimeout(timeout, unit), onProceed);
        }

        @Override
        public int writeTimeoutMillis() {
            return delegate.writeTimeoutMillis();
        }
    }
}
