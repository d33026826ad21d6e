package com.example.caiyi;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.bumptech.glide.Glide;
import com.example.caiyi.model.AuthSession;
import com.example.caiyi.network.ApiConfig;
import com.example.caiyi.repository.AuthRepository;
import com.example.caiyi.utils.UserSession;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.util.function.BooleanSupplier;

import backend.BackendStub;
import backend.Store;

/** The app in Robolectric against the backend stand-in, which tests reach over HTTP at ApiConfig.BASE_URL (the pom points it at 127.0.0.1). */
@RunWith(AppTestRunner.class)
public abstract class AppTestBase {
    protected static final String PASSWORD = "abc12345!";
    protected Store store;

    @Before
    public void startBackend() {
        BackendStub backend = BackendStub.start(URI.create(ApiConfig.BASE_URL).getPort());
        backend.reset();
        store = backend.store;
    }

    @After
    public void tearDownGlide() {
        Glide.tearDown();
    }

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Logs in through the app's own repository and session, as LoginActivity does. */
    protected Store.User login(String mobile) {
        AuthSession session = new AuthRepository().passwordLogin(mobile, PASSWORD);
        assertNotNull(session);
        UserSession.save(app(), session);
        return store.userByMobile(mobile);
    }

    /** What the billing service would do once paid: only tests do this. */
    protected void pay(Store.Order order) {
        synchronized (store) {
            order.paid = true;
            store.users.get(order.userId).coinBalance += order.coin;
        }
    }

    protected <A extends Activity> A launch(Class<A> type) {
        return launch(type, new Intent(app(), type));
    }

    protected <A extends Activity> A launch(Class<A> type, Intent intent) {
        A activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Opens the screen that the app started last, of the expected type. */
    @SuppressWarnings("unchecked")
    protected <A extends Activity> A next(Class<A> type) {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        if (!type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName() + ", not " + type.getName());
        }
        return launch(type, intent);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while the app's background calls reach the backend. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void waitForToast(String text) {
        waitUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }
}
