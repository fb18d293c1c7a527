/*
 * Answers HTTP authentication challenges for OkHttp using NTLM, with the NTLM messages computed by
 * Apache HttpClient's NTLMScheme. The constructor builds the credentials once, after splitting an
 * optional domain off the user name. Each authenticate call creates a fresh scheme, provider and
 * context, so no handshake state survives between responses. The generated value goes into the
 * Authorization header of a copy of the rejected request.
 */
package com.melnevo.core.rest.client.authentication.ntlm;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.apache.hc.client5.http.auth.AuthChallenge;
import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.ChallengeType;
import org.apache.hc.client5.http.auth.NTCredentials;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.auth.NTLMScheme;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.core5.http.HttpHost;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class NtlmAuthenticator implements Authenticator {

    private static final String NTLM_AUTHENTICATION = "NTLM";

    private final NTCredentials ntCredentials;

    public NtlmAuthenticator(String domainAndUsernameString, String password) {
        DomainAndUsername domainAndUsername = DomainAndUsername.split(domainAndUsernameString);

        ntCredentials = new NTCredentials(domainAndUsername.username(), password.toCharArray(), "",
                domainAndUsername.domain());
    }

    @Override
    public @Nullable Request authenticate(@Nullable Route route, @NonNull Response response) throws IOException {
        String wwwAuthenticateHeader = response.header("WWW-Authenticate");
        // A missing header or a non-NTLM challenge falls through to return null, which tells
        // OkHttp not to retry.
        if (wwwAuthenticateHeader != null && wwwAuthenticateHeader.startsWith(NTLM_AUTHENTICATION)) {
            try {
                BasicCredentialsProvider provider = new BasicCredentialsProvider();
                // A null host and port -1 make the credentials apply to any host and port.
                provider.setCredentials(new AuthScope(null, -1), ntCredentials);

                HttpClientContext context = HttpClientContext.create();
                context.setCredentialsProvider(provider);

                HttpUrl requestUrl = response.request().url();
                HttpHost host = new HttpHost(requestUrl.scheme(), requestUrl.host(), requestUrl.port());

                NTLMScheme scheme = new NTLMScheme();
                // A fresh scheme first has to see the empty initial challenge. Replaying it here
                // puts the scheme in the state that a later server token expects.
                scheme.processChallenge(new AuthChallenge(ChallengeType.TARGET, NTLM_AUTHENTICATION, null, null),
                        context);
                scheme.isResponseReady(host, provider, context);
                String authValue = scheme.generateAuthResponse(null, null, context);
                // A header that is exactly "NTLM" is the first round, so the negotiate message
                // generated above is sent as is.
                if (wwwAuthenticateHeader.equals(NTLM_AUTHENTICATION)) {
                    return response.request().newBuilder().header("Authorization", authValue).build();
                }

                // Whatever follows the scheme name, trimmed, is the server's challenge token. It
                // is fed into the same scheme to produce the final authenticate message.
                String token = wwwAuthenticateHeader.substring(NTLM_AUTHENTICATION.length()).trim();
                scheme.processChallenge(new AuthChallenge(ChallengeType.TARGET, NTLM_AUTHENTICATION, token, null),
                        context);
                scheme.isResponseReady(host, provider, context);
                authValue = scheme.generateAuthResponse(null, null, context);

                return response.request().newBuilder().header("Authorization", authValue).build();
            } catch (Exception exception) {
                // Any failure inside the scheme reaches OkHttp as an IOException for this call.
                throw new IOException(exception);
            }
        }

        return null;
    }

    private static record DomainAndUsername(@Nullable String domain, @NonNull String username) {

        private static DomainAndUsername split(String domainAndUsername) {
            // The name is split at the first backslash only. "CORP\alice" gives domain CORP and
            // user alice, and "A\B\C" gives domain A and user B\C. A name without a backslash gets
            // a null domain.
            String[] split = domainAndUsername.split("\\\\", 2);
            if (split.length == 2) {
                return new DomainAndUsername(split[0], split[1]);
            }

            return new DomainAndUsername(null, domainAndUsername);
        }
    }
}
