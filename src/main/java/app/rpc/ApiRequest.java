/*
 * Holds one serialized RPC call and runs it. execute puts a Bearer Authorization header built from
 * the client's current token, sends the call through l_2.h, and turns the HTTP status into a
 * deserialized result or an exception. ApiClient may call execute several times on the same
 * instance.
 */
package app.rpc;

import b.g_2;
import b.l_2;
import b.m_2;
import b.p_2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import o.i_2;

public final class ApiRequest {
    public final ApiClient client;
    /**
     * This is always false, so every execute rebuilds the Authorization header.
     */
    public final boolean authChecked = false;
    public final List headers;
    public final String routeNamespace;
    public final String routeName;
    public final byte[] body;
    public final h.c_2 successDeserializer;
    public final h.c_2 errorDeserializer;

    public ApiRequest(ApiClient apiClient, ArrayList headers, String routeNamespace, String routeName, byte[] body, h.l_2 successDeserializer, h.l_2 errorDeserializer) {
        this.client = apiClient;
        this.headers = headers;
        this.routeNamespace = routeNamespace;
        this.routeName = routeName;
        this.body = body;
        this.successDeserializer = successDeserializer;
        this.errorDeserializer = errorDeserializer;
    }

    public final Object execute() throws g_2, m_2 {
        if (!this.authChecked) {
            ApiClient apiClient = this.client;
            AuthorizedRequest authorizedRequest = (AuthorizedRequest) apiClient;
            List list = this.headers;
            Random random = l_2.a_4;
            if (list == null) {
                list = new ArrayList();
            } else {
                ArrayList authHeaders = new ArrayList();
                // Removing earlier Authorization headers from the shared list stops retries from
                // piling up headers, and lets a token refreshed between attempts replace the old
                // one.
                for (e.a_2.a_3 header : (List<e.a_2.a_3>) list) {
                    if ("Authorization".equals(header.a)) {
                        authHeaders.add(header);
                    }
                }
                list.removeAll(authHeaders);
            }
            String accessToken = authorizedRequest.authState.a_4;
            // A null token fails here, before any network call.
            if (accessToken != null) {
                list.add(new e.a_2.a_3("Authorization", android.support.v4.accessibilityservice.a_2.s("Bearer ", accessToken)));
            } else {
                throw new NullPointerException("accessToken");
            }
        }
        e.a_2.b_2 response = l_2.h(this.client.requestConfig, "OfficialDropboxJavaSDKv2", this.routeNamespace, this.routeName, this.body, list);
        try {
            int statusCode = response.a;
            if (statusCode != 200) {
                // 409 marks a route error, decoded with errorDeserializer; any other non-200
                // status is handed to l_2.j.
                if (statusCode == 409) {
                    throw m_2.a(this.errorDeserializer, response);
                }
                throw l_2.j(response);
            }
            return this.successDeserializer.a(response.b);
        } catch (i_2 e) {
            l_2.e(response, "X-Dropbox-Request-Id");
            // A decoding failure is rethrown as b.c_2 with its message and cause, and an I/O
            // failure is rethrown as p_2.
            b.c_2 dbxException = new b.c_2(android.support.v4.accessibilityservice.a_2.z("").append(e.getMessage()).toString(), e);
            throw dbxException;
        } catch (IOException ex) {
            p_2 dbxException2 = new p_2(ex);
            throw dbxException2;
        }
    }
}
