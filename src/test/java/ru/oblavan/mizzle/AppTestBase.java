package ru.oblavan.mizzle;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.oblavan.mizzle.data.session.AccountStore;
import ru.oblavan.mizzle.ui.MainActivity;
import stubs.openvk.OpenVkStandIn;

/** Starts the OpenVK stand-in on a free port for each test and drives the app's screens. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {
    protected OpenVkStandIn server;

    @Before
    public void startServer() {
        // Port 0 lets the system pick the port, so tests read the address from server.baseUrl()
        // rather than from a fixed number.
        server = OpenVkStandIn.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Runs the main looper until the condition holds, while the app's workers call the stand-in.
     * A looper that never rests fails the wait instead of hanging the run.
     */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        // A single 15-second budget covers both draining queued tasks and the 20 ms sleeps between
        // checks.
        long deadline = System.currentTimeMillis() + 15000;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (System.currentTimeMillis() < deadline) {
            // In PAUSED looper mode, posted main-thread tasks run only when the test drives them,
            // so results from the app's workers would otherwise never reach the views.
            while (!looper.isIdle()) {
                assertTrue("the main looper never rests, waiting for " + what, System.currentTimeMillis() < deadline);
                looper.runOneTask();
            }
            if (condition.getAsBoolean()) return;
            try {
                // Sleeping gives the worker threads time to finish their HTTP calls before the
                // queue is drained again.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored rather than swallowed, and the loop continues
                // until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        // One last check after the deadline lets a condition that has just become true still pass.
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    protected static void type(MainActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Fills the login screen for the stand-in, taps sign in and confirms the HTTP dialog. */
    protected void submitLogin(MainActivity activity, String login, String password, String code) {
        type(activity, R.id.instance_input, server.baseUrl());
        type(activity, R.id.login_input, login);
        type(activity, R.id.password_input, password);
        type(activity, R.id.two_factor_input, code);
        ((android.widget.CheckBox) activity.findViewById(R.id.allow_insecure_http)).setChecked(true);
        activity.findViewById(R.id.sign_in_button).performClick();
        // Runs the posted work so the dialog exists before getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Signs in through the login screen and waits for the feed's posts. */
    protected MainActivity signIn(String login, String password) {
        MainActivity activity = launch().get();
        submitLogin(activity, login, password, "");
        waitUntil("the feed", () -> {
            View list = activity.findViewById(R.id.feed_list);
            return list != null && ((androidx.recyclerview.widget.RecyclerView) list).getChildCount() > 0;
        });
        return activity;
    }

    /** Calls the stand-in's API with the signed-in account's token and returns "response". */
    protected static Object api(Context context, String method, String query) {
        AccountStore.Session session = new AccountStore(context).getActiveSession();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    session.getInstance() + "/method/" + method + "?v=5.131&" + query).openConnection();
            connection.setRequestProperty("Authorization", "Bearer " + session.getAccessToken());
            try (InputStream in = connection.getInputStream()) {
                JSONObject answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                // A reply without a response field fails the test, with the whole JSON as the
                // message.
                assertTrue(answer.toString(), answer.has("response"));
                return answer.get("response");
            }
        } catch (Exception e) {
            // Any I/O or JSON failure becomes an AssertionError naming the API method, and so does
            // a null session, which fails inside this try.
            throw new AssertionError(method, e);
        }
    }


    /** The view and its descendants, depth first in drawing order. */
    protected static List<View> all(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        if (root instanceof ViewGroup) {
            // Pre-order recursion: a parent comes before its children, and the children come in
            // index order.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }


    /** The texts of the shown TextViews under root, in order. */
    protected static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        for (View view : all(root)) {
            // isShown skips views that are hidden themselves or sit under a hidden ancestor.
            if (view instanceof TextView && view.isShown()) out.add(((TextView) view).getText().toString());
        }
        return out;
    }
}
