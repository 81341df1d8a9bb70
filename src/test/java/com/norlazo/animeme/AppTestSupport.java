package com.norlazo.animeme;

import android.os.Looper;

import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.backendless.Invoker;
import com.norlazo.animeme.model.ObjectHolder;
import com.norlazo.animeme.model.SetupFragmentData;
import com.norlazo.animeme.view.LoginActivity;
import com.norlazo.animeme.view.SingleActivity;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the job tests: the server and the app's own Backendless set-up, accounts on the
 * replacement server, and waiting while the SDK's answers reach the main looper.
 */
public class AppTestSupport {

    /** Starts the server and opens the launcher screen, whose onCreate sets up Backendless as at every start. */
    public static LoginActivity startApp() throws Exception {
        TestServer.start();
        ObjectHolder.emptyInstance();
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Registers a new account on the server through the SDK and logs it in, as LoginActivity leaves it. */
    public static BackendlessUser loginNewUser(String username) {
        BackendlessUser user = new BackendlessUser();
        user.setEmail(username + "@example.com");
        user.setPassword("secret1");
        user.setProperty("username", username);
        Backendless.UserService.register(user);
        BackendlessUser loggedIn = Backendless.UserService.login(username, "secret1");
        ObjectHolder.getInstance().setUser(loggedIn);
        return loggedIn;
    }

    /** Points the SDK at a closed port, so that requests fail, or back at the test server; its cached client is made anew. */
    public static void serverDown(boolean down) {
        Backendless.setUrl(down ? "http://127.0.0.1:9/api" : System.getProperty("animeme.server.url"));
        ReflectionHelpers.setStaticField(Invoker.class, "weborbClient", null);
    }

    /** Opens SingleActivity on one screen, with ObjectHolder's list set as the app's callers set it first. */
    public static SingleActivity openScreen(String title, String fragmentName, String whereClause, String sortBy) {
        List<SetupFragmentData> list = new ArrayList<>();
        list.add(new SetupFragmentData(title, fragmentName, whereClause, sortBy));
        ObjectHolder.getInstance().setSetupFragmentDataList(list);
        return Robolectric.buildActivity(SingleActivity.class).setup().get();
    }

    /** Idles the main looper, letting its delayed tasks run, until the condition holds (20 s at most). */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(100);
        }
        fail("timed out");
    }
}
