/*
 * Covers the login screen against the test server: password login, sign-up validation, auto-login
 * from stored credentials, the password-reset view and the terms link. Each test builds
 * LoginActivity, fills its fields and presses its buttons, then checks the latest toast, view
 * visibilities, the next started intent, the "com.animeme" shared preferences or ObjectHolder's
 * user. Accounts made by loginNewUser are logged out first wherever the screen itself must log in.
 */
package com.norlazo.animeme.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.backendless.persistence.BackendlessDataQuery;
import com.norlazo.animeme.R;
import com.norlazo.animeme.TestServer;
import com.norlazo.animeme.model.ObjectHolder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.norlazo.animeme.AppTestSupport.loginNewUser;
import static com.norlazo.animeme.AppTestSupport.startApp;
import static com.norlazo.animeme.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Test
    public void loginWithAnAccountOnTheServerOpensMainActivity() throws Exception {
        LoginActivity activity = startApp();
        // Creates the account the test later logs into with secret1, then logs out so the screen
        // performs its own login.
        loginNewUser("LoginTester");
        Backendless.UserService.logout();

        ((EditText) activity.findViewById(R.id.username_edit_text)).setText("LoginTester");
        ((EditText) activity.findViewById(R.id.password_edit_text)).setText("wrong12");
        activity.findViewById(R.id.login_button).performClick();
        // A wrong password brings the server's error toast and leaves the login form showing.
        waitUntil(() -> "Invalid login or password.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.register_content).getVisibility());

        ((EditText) activity.findViewById(R.id.password_edit_text)).setText("secret1");
        activity.findViewById(R.id.login_button).performClick();

        // A one-element array lets the lambda keep the intent it found, since a local variable
        // can't be assigned inside a lambda.
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        // A successful login writes the username and password to these preferences, which the
        // auto-login test relies on.
        SharedPreferences prefs = activity.getSharedPreferences("com.animeme", Context.MODE_PRIVATE);
        assertEquals("LoginTester", prefs.getString("app_username", null));
        assertEquals("secret1", prefs.getString("app_password", null));
    }

    @Test
    public void signUpFromTheLauncherRefusesBadInputThenCreatesTheAccountAndOpensMainActivity() throws Exception {
        TestServer.start();
        // The package's launch intent must resolve to LoginActivity.
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        // switch_button turns the form to sign-up mode.
        activity.findViewById(R.id.switch_button).performClick();

        // Each attempt breaks one field while the others stay valid: a '#' in the username, a
        // 4-character username under the 5 minimum, a 5-character password under the 6 minimum, an
        // email without a domain suffix, then a confirmation that differs.
        signUp(activity, "Sign#Up", "secret1", "secret1", "signup@example.com");
        assertEquals("Username can only contains letters, numbers and spaces", ShadowToast.getTextOfLatestToast());
        signUp(activity, "Sign", "secret1", "secret1", "signup@example.com");
        assertEquals("Username have to be at least 5 characters", ShadowToast.getTextOfLatestToast());
        signUp(activity, "SignUpTester", "12345", "12345", "signup@example.com");
        assertEquals("Password have to be at least 6 characters", ShadowToast.getTextOfLatestToast());
        signUp(activity, "SignUpTester", "secret1", "secret1", "signup@example");
        assertEquals("Please enter a valid email address", ShadowToast.getTextOfLatestToast());
        signUp(activity, "SignUpTester", "secret1", "secret2", "signup@example.com");
        assertEquals("Confirm Password doesn't match Password", ShadowToast.getTextOfLatestToast());
        // None of the refused attempts started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        signUp(activity, "SignUpTester", "secret1", "secret1", "signup@example.com");
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        // Sign-up also logs the new user in and puts them in ObjectHolder, and the server record
        // keeps the email entered.
        assertEquals("SignUpTester", ObjectHolder.getInstance().getUser().getProperty("username"));
        BackendlessDataQuery query = new BackendlessDataQuery("username = 'SignUpTester'");
        BackendlessUser user = Backendless.Persistence.of(BackendlessUser.class).find(query).getCurrentPage().get(0);
        assertEquals("signup@example.com", user.getEmail());
    }

    @Test
    public void theNextStartLogsInWithTheStoredCredentialsUnlessTheUserLoggedOut() throws Exception {
        startApp();
        loginNewUser("AutoLoginTester");
        Backendless.UserService.logout();
        // Stores credentials as an earlier login would; commit writes them synchronously, before
        // the activities below read them.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.animeme", Context.MODE_PRIVATE).edit()
                .putString("app_username", "AutoLoginTester").putString("app_password", "secret1").commit();

        // The logout extra keeps the form showing and only fills in the stored username.
        LoginActivity loggedOut = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra("logout", true)).setup().get();
        assertEquals(View.VISIBLE, loggedOut.findViewById(R.id.register_content).getVisibility());
        assertEquals("AutoLoginTester", ((EditText) loggedOut.findViewById(R.id.username_edit_text)).getText().toString());

        // Without the extra, the stored credentials log in on their own and MainActivity starts.
        LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(next).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("AutoLoginTester", ObjectHolder.getInstance().getUser().getProperty("username"));
    }

    @Test
    public void forgotPasswordShowsTheResetPageAndTheTermsOpenTheirWebPage() throws Exception {
        LoginActivity activity = startApp();
        // Forgot password swaps the password field and login buttons for the email field and reset
        // button.
        activity.findViewById(R.id.forgot_password_button).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.reset_password_button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.email_edit_text).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.login_button_group).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.password_edit_text).getVisibility());

        // With the email field still empty, the reset button answers with a busy-server toast.
        activity.findViewById(R.id.reset_password_button).performClick();
        assertEquals("Server is busy at the moment, please contact support@app-site.example to reset your password",
                ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.email_edit_text)).setText("reset@example.com");
        // Cancel clears the typed email and restores the login view.
        activity.findViewById(R.id.cancel_button).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.email_edit_text).getVisibility());
        assertEquals("", ((EditText) activity.findViewById(R.id.email_edit_text)).getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.reset_password_button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_button_group).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.password_edit_text).getVisibility());

        activity.findViewById(R.id.term_message).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebPageActivity.class.getName(), next.getComponent().getClassName());
        WebPageActivity page = Robolectric.buildActivity(WebPageActivity.class, next).setup().get();
        // The WebView is the content view's first child; the address it last loaded must be the
        // disclaimer page.
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://www.app-site.example/disclaimer.html", shadowOf(web).getLastLoadedUrl());
    }

    /**
     * Fills all four sign-up fields and presses register; callers read the outcome from the latest
     * toast or the next started intent.
     */
    private static void signUp(LoginActivity activity, String username, String password, String confirm, String email) {
        ((EditText) activity.findViewById(R.id.username_edit_text)).setText(username);
        ((EditText) activity.findViewById(R.id.password_edit_text)).setText(password);
        ((EditText) activity.findViewById(R.id.confirm_password_edit_text)).setText(confirm);
        ((EditText) activity.findViewById(R.id.email_edit_text)).setText(email);
        activity.findViewById(R.id.register_button).performClick();
    }
}
