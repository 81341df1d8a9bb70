/*
 * Signs a user in to the Backendless user service, or registers a new account and then signs in,
 * from one screen that toggles between login, sign-up and password-reset layouts. onCreate sets up
 * the backend unless the intent's "logout" extra is true. When a username and password are stored
 * in shared preferences and no logout just happened, it logs in straight away. Both the login and
 * register buttons go through login(), which validates the fields and ends in loginServer(). A
 * successful login stores the credentials, sets the user in ObjectHolder, starts a background
 * image download and opens the main screen three seconds later.
 */
package com.norlazo.animeme.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.async.callback.BackendlessCallback;
import com.backendless.exceptions.BackendlessFault;
import com.victor.loading.rotate.RotateLoading;
import com.norlazo.animeme.R;
import com.norlazo.animeme.model.ObjectHolder;
import com.norlazo.animeme.model.User;
import com.norlazo.animeme.utilities.Constants;
import com.norlazo.animeme.utilities.MessageHelper;
import com.norlazo.animeme.utilities.Validation;

import java.io.InputStream;
import java.net.URL;

public class LoginActivity extends Activity {
	private Button mLoginButton;
	private TextView mLoginMessage;
	private Button mRegisterButton;
	private Button mSwitchButton;
	private Button mLoginAsGuestButton;
	private Button mForgotPasswordButton;
	private Button mResetPasswordButton;
	private Button mCancelButton;
	LinearLayout mLoginButtonGroup;
	private EditText mUsernameField;
	private EditText mPasswordField;
	private EditText mEmailField;
	private EditText mConfirmPasswordField;
	private RelativeLayout mBackground;
	private TextView mTermMessage;
	private RelativeLayout mRegisterContent;
	private RotateLoading mProgressBar;
	/**
	 * True while the form is in login mode; in that mode login() skips the email and
	 * confirm-password checks and calls loginServer directly, and only switchPage flips it.
	 */
	private boolean mIsLogin = true;
	/**
	 * Set from the "logout" extra; when true the backend is not set up again and auto-login is
	 * skipped, though initUi still copies the stored credentials into the fields.
	 */
	private Boolean mJustLoggedOut = false;
	private SharedPreferences mSharedPref;
	private SharedPreferences.Editor mEditor;
	/**
	 * One instance is reused for every attempt: login() overwrites its password, email and
	 * username before each login or registration.
	 */
	private User mUser;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register) ;
		// Extras are null when the activity is started without any, so mJustLoggedOut keeps its
		// default of false in that case.
		if (getIntent().getExtras() != null){
			mJustLoggedOut = getIntent().getExtras().getBoolean("logout",false);
		}
		if (!mJustLoggedOut) {
			// The server URL can be overridden with the animeme.server.url system property;
			// otherwise the constant is used.
			Backendless.setUrl(System.getProperty("animeme.server.url", Constants.BACKENDLESS_SERVER_URL));
			Backendless.initApp(this, "YOUR_APP_ID", "YOUR_API_KEY", "v1");
		}
		// Shared preferences must be loaded before initUi, because initUi reads the stored
		// credentials from them to prefill the fields.
		mSharedPref = this.getSharedPreferences("com.animeme", Context.MODE_PRIVATE);
		initUi();
		mUser = new User();
		// Log in automatically with the stored credentials unless the user just logged out
		if (mSharedPref.contains("app_username")&& mSharedPref.contains("app_password") && !mJustLoggedOut) {
			mJustLoggedOut = false;
			mUser.setProperty("username", mSharedPref.getString("app_username", ""));
			mUser.setPassword(mSharedPref.getString("app_password", ""));
			// The password is read from preferences again here rather than from mUser; both hold
			// the same string at this point.
			loginServer(mUser.getProperty("username").toString(), mSharedPref.getString("app_password", ""));

		}
	}
	/**
	 * Binds every view and its click handler; must run after setContentView and after mSharedPref
	 * is set, since it reads the stored credentials at the end.
	 */
	private void initUi(){
		mTermMessage = (TextView)findViewById (R.id.term_message);
		mTermMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				ObjectHolder.getInstance().setURL("http://www.app-site.example/disclaimer.html");
				startActivity(new Intent(getApplicationContext(), WebPageActivity.class));
			}
		});
		mRegisterContent = (RelativeLayout)findViewById(R.id.register_content);
		mLoginButtonGroup = (LinearLayout) findViewById(R.id.login_button_group);
		mProgressBar = (RotateLoading)findViewById(R.id.login_progress_bar);
		mUsernameField = (EditText)findViewById(R.id.username_edit_text);
		mPasswordField = (EditText)findViewById(R.id.password_edit_text);
		mConfirmPasswordField = (EditText)findViewById(R.id.confirm_password_edit_text);
		mEmailField = (EditText)findViewById(R.id.email_edit_text);
		mLoginMessage = (TextView)findViewById(R.id.login_message);

		mLoginButton = (Button)findViewById(R.id.login_button);
		mLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				login();
			}
		});

		mRegisterButton = (Button)findViewById(R.id.register_button);
		// The register button calls the same login() as the login button; mIsLogin decides whether
		// it registers or only logs in.
		mRegisterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				login();
			}
		});

		mLoginAsGuestButton = (Button)findViewById(R.id.login_as_guest_button);
		mLoginAsGuestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				// Guest mode sets the held user to null before opening the main screen and closing
				// this one.
				ObjectHolder.getInstance().setUser(null);
				startActivity(new Intent(LoginActivity.this, MainActivity.class));
				LoginActivity.this.finish();
			}
		});

		mForgotPasswordButton = (Button)findViewById(R.id.forgot_password_button);
		mForgotPasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				restorePasswordPage();
			}
		});

		mSwitchButton = (Button)findViewById(R.id.switch_button);
		mSwitchButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				switchPage();
			}
		});

		mResetPasswordButton = (Button)findViewById(R.id.reset_password_button);
		mResetPasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				resetPassword();
			}
		});

		mCancelButton = (Button)findViewById(R.id.cancel_button);
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				cancelResetPassword();
			}
		});

		if (mSharedPref.contains("app_username")&& mSharedPref.contains("app_password")) {
			mUsernameField.setText(mSharedPref.getString("app_username", ""));
			mPasswordField.setText(mSharedPref.getString("app_password", ""));
		}
		mBackground = (RelativeLayout)findViewById(R.id.login_background);
	}
	/**
	 * Fetches one image from the first URL on a background thread and sets it as the login
	 * background on the UI thread; returns null if opening or decoding the stream throws.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			Bitmap mIcon11 = null;
			// try-with-resources closes the stream whether decoding succeeds or throws.
			try (InputStream stream = new URL(urldisplay).openStream()) {
				mIcon11 = BitmapFactory.decodeStream(stream);
			} catch (Exception e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}
			return mIcon11;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			BitmapDrawable ob = new BitmapDrawable(result);
			mBackground.setBackgroundDrawable(ob);
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Checks run in order and stop at the first failure with a toast: username characters,
	 * username length 5 to 20, password length 6 to 20, then, in sign-up mode only, email format
	 * and the confirm match. Fields are trimmed first, so "  abc  " counts as 3 characters and
	 * fails the length check.
	 */
	private void login(){
		String username = mUsernameField.getText().toString().trim();
		String password = mPasswordField.getText().toString().trim();
		String confirmPassword = mConfirmPasswordField.getText().toString().trim();
		String email = mEmailField.getText().toString().trim();
		if(!Validation.isUsernameValid(username)){
			MessageHelper.showToast(this,"Username can only contains letters, numbers and spaces");
			return;
		}
		if(!Validation.isInputValid(username,5,20)){
			MessageHelper.showToast(this,Validation.inputInvalidMessage("Username",username,false,5,20));
			return;
		}
		if(!Validation.isInputValid(password,6,20)){
			MessageHelper.showToast(this,Validation.inputInvalidMessage("Password",password,false,6,20));
			return;
		}
		if(!mIsLogin && !Validation.isEmailValid(email)){
			MessageHelper.showToast(getBaseContext(), "Please enter a valid email address");
			return;
		}
		if(!mIsLogin && !confirmPassword.equals(password)){
			MessageHelper.showToast(getBaseContext(), "Confirm Password doesn't match Password");
			return;
		}
		mUser.setPassword(password);
		mUser.setEmail(email);
		mUser.setProperty("username", username);
		if (mIsLogin) {
			loginServer(mUser.getProperty("username").toString(), mUser.getPassword());

		} else {
			// After a successful registration the same credentials are used to log in; on failure
			// the server's message is shown and the form stays as it was.
			Backendless.UserService.register(mUser, new BackendlessCallback<BackendlessUser>() {
				@Override
				public void handleResponse(BackendlessUser backendlessUser) {
					loginServer(mUser.getProperty("username").toString(), mUser.getPassword());
				}
				@Override
				public void handleFault(BackendlessFault fault) {
					MessageHelper.showToast(getBaseContext(), fault.getMessage());
				}
			});
		}
	}
	/**
	 * Hides the keyboard and the form and starts the spinner while the request runs; on failure
	 * the form is shown again and the spinner stopped.
	 */
	private void loginServer(final String username, final String inputPassword){
		((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mPasswordField.getWindowToken(),0);
		mRegisterContent.setVisibility(View.GONE);
		mProgressBar.start();
		Backendless.UserService.login(username, inputPassword, new AsyncCallback<BackendlessUser>() {
			@Override
			public void handleResponse(final BackendlessUser backendlessUser) {
				ObjectHolder.getInstance().setUser(backendlessUser);
				mEditor = mSharedPref.edit();
				// The username saved comes from the user object the server returns, while the
				// password saved is the one passed in.
				mEditor.putString("app_username", backendlessUser.getProperty("username").toString());
				mEditor.putString("app_password", inputPassword);
				mEditor.commit();
				final LoginActivity.DownloadImageTask mDownloadImageTask = new DownloadImageTask();
				mDownloadImageTask.execute("http://app-site.example/ads/interstitial_ads.jpg");
				// Show the downloaded background for a moment before opening the main screen
				final Handler mHandler = new Handler();
				// The 3000 ms delay is fixed and does not wait for the download task to finish.
				mHandler.postDelayed(new Runnable(){
					@Override
					public void run() {
						startActivity(new Intent(LoginActivity.this, MainActivity.class));
						LoginActivity.this.finish();
					}
				}, 3000);
			}
			@Override
			public void handleFault(BackendlessFault fault) {
				mRegisterContent.setVisibility(View.VISIBLE);
				mProgressBar.stop();
				String message = fault.getMessage();
				MessageHelper.showToast(getBaseContext(), message);
			}
		});
	}
	/**
	 * Going from login to sign-up shows the email field, the confirm field and the register button
	 * and hides the login buttons; going back reverses this. The labels are set for the mode being
	 * entered before mIsLogin is flipped.
	 */
	private void switchPage(){
		if (mIsLogin){
			mLoginButtonGroup.setVisibility(View.INVISIBLE);
			mRegisterButton.setVisibility(View.VISIBLE);
			mEmailField.setVisibility(View.VISIBLE);
			mConfirmPasswordField.setVisibility(View.VISIBLE);
			mLoginMessage.setText("Already have an account?");
			mSwitchButton.setText("Login with an existing account");
		}else{
			mLoginButtonGroup.setVisibility(View.VISIBLE);
			mRegisterButton.setVisibility(View.INVISIBLE);
			mEmailField.setVisibility(View.GONE);
			mConfirmPasswordField.setVisibility(View.INVISIBLE);
			mLoginMessage.setText("Don't have an account?");
			mSwitchButton.setText("Sign up for a new account");
		}
		mIsLogin = !mIsLogin;
	}
	/**
	 * Reuses the email field for the reset form and hides the password and login controls without
	 * touching mIsLogin; cancelResetPassword sets each of these eight views back and clears the
	 * email field.
	 */
	private void restorePasswordPage(){
		mResetPasswordButton.setVisibility(View.VISIBLE);
		mEmailField.setVisibility(View.VISIBLE);
		mCancelButton.setVisibility(View.VISIBLE);
		mLoginMessage.setVisibility(View.INVISIBLE);
		mLoginButtonGroup.setVisibility(View.INVISIBLE);
		mSwitchButton.setVisibility(View.INVISIBLE);
		mPasswordField.setVisibility(View.INVISIBLE);
		mTermMessage.setVisibility(View.INVISIBLE);
	}
	private void resetPassword(){
		// Only shows a message; no reset request is sent to the server.
		MessageHelper.showToast(getBaseContext(), "Server is busy at the moment, please contact support@app-site.example to reset your password");
	}
	private void cancelResetPassword(){
		mResetPasswordButton.setVisibility(View.INVISIBLE);
		mEmailField.setVisibility(View.GONE);
		mCancelButton.setVisibility(View.GONE);
		mLoginMessage.setVisibility(View.VISIBLE);
		mLoginButtonGroup.setVisibility(View.VISIBLE);
		mSwitchButton.setVisibility(View.VISIBLE);
		mPasswordField.setVisibility(View.VISIBLE);
		mTermMessage.setVisibility(View.VISIBLE);
		mEmailField.setText("");
	}
	@Override
	public void onBackPressed(){
		// Back ends the whole process with System.exit instead of returning to a previous screen.
		System.exit(0);
	}
}
