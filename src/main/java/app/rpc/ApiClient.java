/*
 * Sends JSON RPC calls for an authorized client. executeRequest serializes the body, refreshes a
 * token that is near expiry, adds the headers, and hands one ApiRequest to executeWithRetry, which
 * may run it several times. It casts this to AuthorizedRequest, so it needs that subclass. An auth
 * error that matches k.b_2.g causes one more refresh and a final retried run.
 */
package app.rpc;

import app.player.ErrorLog;

import b.g_2;
import b.h_2;
import b.k_2;
import b.m_2;
import b.n_2;
import b.s_2;

import app.dropbox.e_2;

import h.l_2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import o.d_2;

public abstract class ApiClient {
    /**
     * Shared source of the 0 to 999 ms jitter added to each retry delay.
     */
    public static final Random RANDOM;
    public final h_2 defaultHost;
    public final String authToken;
    public final k_2 requestConfig;

    static {
        new o.c_2();
        RANDOM = new Random();
    }

    public ApiClient(k_2 config) {
        if (config != null) {
            this.requestConfig = config;
            this.defaultHost = h_2.e;
            this.authToken = null;
        } else {
            throw new NullPointerException("requestConfig");
        }
    }

    /**
     * With retry 0 the request runs once and any s_2 propagates. Otherwise each s_2 is caught
     * until retry retries are spent, so retry 2 allows three attempts. The wait is e.a plus the
     * jitter, so 2000 gives a wait of 2000 to 2999 ms.
     */
    public static Object executeWithRetry(int retry, ApiRequest apiRequest) throws g_2, m_2 {
        if (retry == 0) {
            return apiRequest.execute();
        } else {
            int i = 0;
            while (true) {
                try {
                    return apiRequest.execute();
                } catch (s_2 e) {
                    if (i >= retry) {
                        throw e;
                    }
                    i++;
                    long j = e.a + ((long) RANDOM.nextInt(1000));
                    if (0 < j && j > 0) {
                        try {
                            Thread.sleep(j);
                        } catch (InterruptedException interrupted) {
                            // Restores the interrupt flag and goes straight to the next attempt
                            // without waiting.
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            }
        }
    }

    public final Object executeRequest(String routeNamespace, String routeName, Object requestBody, l_2 requestSerializer, l_2 responseDeserializer, l_2 errorDeserializer) throws g_2, m_2 {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            u.h_2 generator = h.m_2.a.b(byteArrayOutputStream);
            try {
                requestSerializer.h(requestBody, generator);
            } catch (d_2 e) {
                throw new IllegalStateException("Impossible JSON generation exception", e);
            }
            // Flushing pushes the buffered JSON into the stream before its bytes are taken below.
            generator.flush();
        } catch (IOException e) {
            throw ErrorLog.wrap("Impossible", e);
        }
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        ArrayList headers = new ArrayList();
        boolean shouldRefresh = false;
        // Refresh token
        g.b_2 credential = ((AuthorizedRequest) this).authState;
        if (credential.c != null) {
            // Refreshes when the expiry b_4, in epoch milliseconds, falls within the next 300000
            // ms (five minutes). With no refresh token c, or no expiry, the current token is used
            // as is.
            if (credential.b_4 != null && System.currentTimeMillis() + 300000 > credential.b_4.longValue()) {
                shouldRefresh = true;
            }
        }
        if (shouldRefresh) {
            try {
                refreshAccessToken();
            } catch (g.d_2 e) {
                // An invalid_grant reply is swallowed and the call goes ahead with the current
                // token; any other refresh failure aborts the request.
                if (!"invalid_grant".equals(e.a.a)) {
                    throw e;
                }
            }
        }
        // The locale header is added only for namespaces other than the default host's, and only
        // when a locale is configured.
        if (!this.defaultHost.d.equals(routeNamespace)) {
            k_2 config = this.requestConfig;
            Random random = b.l_2.a_4;
            String locale = config.b;
            if (locale != null) {
                headers.add(new e.a_2.a_3("Dropbox-API-User-Locale", locale));
            }
        }
        headers.add(new e.a_2.a_3("Content-Type", "application/json; charset=utf-8"));
        ApiRequest request = new ApiRequest(this, headers, routeNamespace, routeName, byteArray, responseDeserializer, errorDeserializer);
        try {
            // requestConfig.d is the retry count passed to executeWithRetry.
            return executeWithRetry(this.requestConfig.d, request);
        } catch (n_2 e) {
            // Refresh once on this auth error when a refresh token is available
            if (e.getMessage() != null) {
                if (k.b_2.g.equals(e.a)) {
                    if (((AuthorizedRequest) this).authState.c != null) {
                        refreshAccessToken();
                        // Try again and accept any errors.
                        return executeWithRetry(this.requestConfig.d, request);
                    }
                }
            }
            throw e;
        }
    }

    public abstract e_2 refreshAccessToken() throws g_2;
}
