package com.norlazo.animeme.view;

import android.content.Intent;
import android.widget.EditText;

import com.backendless.Backendless;
import com.norlazo.animeme.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.norlazo.animeme.AppTestSupport.loginNewUser;
import static com.norlazo.animeme.AppTestSupport.startApp;
import static com.norlazo.animeme.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Test
    public void loginWithAnAccountOnTheServerOpensMainActivity() throws Exception {
        LoginActivity activity = startApp();
        loginNewUser("LoginTester");
        Backendless.UserService.logout();

        ((EditText) activity.findViewById(R.id.username_edit_text)).setText("LoginTester");
        ((EditText) activity.findViewById(R.id.password_edit_text)).setText("secret1");
        activity.findViewById(R.id.login_button).performClick();

        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
    }
}
