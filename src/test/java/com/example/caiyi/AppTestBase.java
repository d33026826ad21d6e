package com.example.caiyi;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.example.caiyi.model.AuthSession;
import com.example.caiyi.network.ApiConfig;
import com.example.caiyi.repository.AuthRepository;
import com.example.caiyi.utils.UserSession;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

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
    public void tearDown() {
        // After a 401 UiExecutor drops callbacks until the login redirect has run and for 3 s more,
        // and UserSession keeps that state for the next test in this JVM.
        waitUntil("the 401 window to pass", () -> !UserSession.isHandlingUnauthorized());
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

    /** Runs the main looper for half a second of real time, so that replies already on their way are handled. */
    protected static void idleForReplies() {
        long end = System.currentTimeMillis() + 500;
        waitUntil("replies", () -> System.currentTimeMillis() > end);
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

    /** A content Uri such as a media picker hands back, serving these bytes. */
    protected Uri media(String name, byte[] bytes) {
        Uri uri = Uri.parse("content://media.test/picked/" + name);
        shadowOf(app().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        return uri;
    }

    /** A small real PNG of one colour, for pickers that hand back an image. */
    protected static byte[] png(int rgb) {
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** Answers the picker the activity started last with this Uri. */
    protected static void pick(Activity activity, Uri uri) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("no picker started", request);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    /** The row view at this position, laying the list out on a 1080x1920 screen if it has no rows yet. */
    protected static View rowOf(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            layOut(list);
            holder = list.findViewHolderForAdapterPosition(position);
        }
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    /** Lays the list out on a 1080x1920 screen, as a frame would. */
    protected static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    /**
     * ExoPlayer looks for a device decoder; Robolectric's MediaCodec shadow stands in for one. ExoPlayer caches
     * the codec list for the process, so an earlier test's empty answer is dropped.
     */
    protected static void addFakeAvcDecoder() {
        MediaCodecUtil.clearDecoderInfoCache();
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel4;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("fake.avc.decoder")
                .setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 64, 64))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());
        ShadowMediaCodec.addDecoder("fake.avc.decoder",
                new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 64 * 2, (in, out) -> out.put(in)));
    }

    /** Like waitUntil, but lets the clock run, so scrolling, frames and the player's own thread move on. */
    protected static void advanceUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
