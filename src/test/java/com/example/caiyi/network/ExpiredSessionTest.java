/*
 * Checks how the app reacts when the server rejects a session. The first test deletes the user's
 * tokens from the backend store. It expects the request made on opening the Mine tab to clear the
 * saved session and open login. The second test starts a local JDK HttpServer that answers with
 * whatever status and body the request path names. call() then shows that an HTTP 401 or 403
 * status, or a body code of 401 or "403", counts as unauthorized, while a plain 500 failure does
 * not.
 */
package com.example.caiyi.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.example.caiyi.AppTestBase;
import com.example.caiyi.MainActivity;
import com.example.caiyi.R;
import com.example.caiyi.ui.login.LoginActivity;
import com.example.caiyi.utils.UserSession;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import backend.Store;

public class ExpiredSessionTest extends AppTestBase {

    @Test
    public void callAnswered401ClearsSessionAndOpensLogin() {
        Store.User user = login("13800000001");
        MainActivity main = launch(MainActivity.class);
        RecyclerView feed = main.findViewById(R.id.video_list);
        waitUntil("feed", () -> feed.getAdapter() != null && feed.getAdapter().getItemCount() > 0);
        assertTrue(UserSession.isLoggedIn(app()));

        // The store is shared with the thread serving requests, so it is changed under its lock.
        synchronized (store) {
            // Removing every token mapped to this user invalidates the token the app still holds,
            // without touching the app's own session.
            store.tokens.values().removeIf(id -> id == user.id);
        }
        click(main, R.id.nav_mine);
        waitUntil("session cleared", () -> !UserSession.isLoggedIn(app()));
        next(LoginActivity.class);
        assertEquals("", UserSession.getToken());
        assertNull(UserSession.getUserProfile(app()));
    }

    @Test
    public void unauthorizedBodyCodeOrHttpStatusBothLogOut() throws Exception {
        // Port 0 lets the system choose a free port; a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // "/401/{}" is split at the first slash only, into "401" and "{}", so the body may
            // itself contain slashes.
            String[] answer = exchange.getRequestURI().getPath().substring(1).split("/", 2);
            byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
            // The length given is the UTF-8 byte count, which must match what is written below.
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            // call() appends "status/body", so each request path carries its own answer.
            String at = "@127.0.0.1:" + server.getAddress().getPort() + "/";

            assertEquals("ok", call(at, 200, "{\"code\":0}"));
            assertTrue(UserSession.isLoggedIn(app()));
            // A 500 with a non-auth code fails without logging out and without starting any
            // activity.
            assertEquals("failed", call(at, 500, "{\"code\":500}"));
            assertTrue(UserSession.isLoggedIn(app()));
            assertNull(shadowOf(app()).getNextStartedActivity());

            assertEquals("unauthorized", call(at, 200, "{\"code\":401}"));
            assertLoggedOutToLogin();
            // The code also counts when it arrives as the string "403" rather than a number.
            assertEquals("unauthorized", call(at, 200, "{\"code\":\"403\"}"));
            assertLoggedOutToLogin();
            assertEquals("unauthorized", call(at, 403, "{\"code\":0}"));
            assertLoggedOutToLogin();
            assertEquals("unauthorized", call(at, 401, "{}"));
            assertLoggedOutToLogin();
        } finally {
            // Inside finally, so the server stops even when an assertion fails; 0 means no wait
            // for open exchanges.
            server.stop(0);
        }
    }

    /**
     * Logs in with some token, then asks ApiClient for a path that, after BASE_URL's "host:port", reads
     * "@host:port/...": the call goes to the local server, which answers the status and body in the path.
     * Says whether the call passed, failed, or failed as unauthorized.
     */
    private String call(String at, int status, String body) throws Exception {
        // Each case restores a logged-in state so that it has a session to lose.
        UserSession.save(app(), "expired-token", null);
        try {
            ApiClient.get(at + status + "/" + body, null);
            return "ok";
        } catch (ApiException e) {
            return e.isUnauthorized() ? "unauthorized" : "failed";
        }
    }

    private void assertLoggedOutToLogin() {
        // Lets main-thread work post the login start before it is read.
        idle();
        assertFalse(UserSession.isLoggedIn(app()));
        Intent login = shadowOf(app()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // A second null start proves that login was opened exactly once per unauthorized answer.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
