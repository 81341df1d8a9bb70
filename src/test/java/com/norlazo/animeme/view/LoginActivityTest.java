package com.norlazo.animeme.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.norlazo.animeme.R;
import com.norlazo.animeme.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Test
    public void loginWithAnAccountOnTheServerOpensMainActivity() throws Exception {
        TestServer.start();
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // An account on the server, registered through the SDK that LoginActivity has just set up
        String username = "LoginTester";
        BackendlessUser user = new BackendlessUser();
        user.setEmail(username + "@example.com");
        user.setPassword("secret1");
        user.setProperty("username", username);
        Backendless.UserService.register(user);

        ((EditText) activity.findViewById(R.id.username_edit_text)).setText(username);
        ((EditText) activity.findViewById(R.id.password_edit_text)).setText("secret1");
        activity.findViewById(R.id.login_button).performClick();

        // The SDK answers on its own thread and posts to the main looper; the app then waits 3 s
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(100);
            looper.idleFor(Duration.ofSeconds(1));
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull("MainActivity was not started", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
