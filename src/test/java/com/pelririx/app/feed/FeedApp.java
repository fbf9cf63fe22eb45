package com.pelririx.app.feed;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelririx.app.TestBackend;
import com.pelririx.app.activity.HomeActivity;
import com.pelririx.app.activity.WelcomeActivity;
import com.pelririx.app.prefs.SessionPrefs;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/** The app started by a signed-in user, as a phone starts it, with peers on the stand-in. */
final class FeedApp {
    private static final AtomicInteger NUMBERS = new AtomicInteger((int) (System.nanoTime() % 1000000));

    final Application app = RuntimeEnvironment.getApplication();
    final TestBackend.User me;
    final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();

    FeedApp() {
        // A new test is a new process: the app's singletons must not keep the last test's context.
        String[] singletons = {"api.ServerApi", "profile.ChatListManager", "profile.ProfileManager", "profile.PostRepository",
                "dao.RegisteredContactDao", "dao.UpdateSeenEventDao", "dao.ChatProfileDao", "dao.UnregisteredContactDao",
                "dao.ChatListDao", "dao.UnAcknowledgedChatDao", "dao.PostDao", "dao.UserSettingsStore",
                "dao.SyncUpdatedUserProfileDao", "dao.RecentChatCountDao", "dao.AcknowledgeEventDao",
                "dao.AcknowledgeChatDao", "dao.DisplayNameDao", "dao.UserProfileDao"};
        try {
            for (String name : singletons) {
                java.lang.reflect.Field field = Class.forName("com.pelririx.app." + name).getDeclaredField("instance");
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        me = TestBackend.signIn(app, newMobile(), "me" + NUMBERS.get() + "@example.com", "Me");
    }

    static String newMobile() {
        return "91-97" + String.format("%08d", NUMBERS.incrementAndGet() % 100000000);
    }

    static TestBackend.User peer(String name) {
        String mobile = newMobile();
        return TestBackend.signUp(mobile, mobile.substring(3) + "@example.com", name);
    }

    /** An anonymous quote post by user; returns its code. */
    static String quote(TestBackend.User user, String text) {
        return post(user, "anonymous", text);
    }

    /** A quote post by user under its anonymous or public profile; returns its code. */
    static String post(TestBackend.User user, String profileType, String text) {
        return user.call("post/create", "{\"post\":{\"profileType\":\"" + profileType + "\",\"type\":\"QUOTE\",\"text\":\""
                + text + "\",\"quotedBy\":\"Q\"}}").getAsJsonObject("post").get("code").getAsString();
    }

    /** Launcher to HomeActivity, as a phone starts the app. */
    HomeActivity startHome() throws Exception {
        start(WelcomeActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        idle(1100);
        HomeActivity home = start(HomeActivity.class, next(HomeActivity.class));
        idle(100);
        return home;
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        runServices();
        return controller.get();
    }

    /** Runs every service started since the last call, one instance per class as Android does. */
    @SuppressWarnings("unchecked")
    void runServices() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(type)) {
                    Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
                } else {
                    ServiceController<? extends Service> controller = services.get(type);
                    if (controller == null) {
                        controller = Robolectric.buildService(type, intent).create();
                        services.put(type, controller);
                    }
                    controller.withIntent(intent).startCommand(0, 1);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    void waitFor(final Callable<Boolean> condition) throws Exception {
        TestBackend.waitFor(() -> {
            idle(16);
            return condition.call();
        });
    }

    void idle(long millis) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        runServices();
    }

    /** The next started activity of this type (others on the way are skipped), or null. */
    Intent next(Class<? extends Activity> type) {
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                return next;
            }
        }
        return null;
    }

    void close() {
        SessionPrefs.setLoggedIn(false, app);
        for (int i = activities.size() - 1; i >= 0; i--) {
            try {
                activities.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished
            }
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        idle(300);
    }

    /** The shown texts under view, each followed by '|'. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
