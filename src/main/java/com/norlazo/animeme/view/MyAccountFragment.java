/*
 * Shows and edits the signed-in user's account, taken from the shared ObjectHolder when the view
 * is built: email, status, an optional password change and a profile picture stored in Backendless
 * files. initUi fills the fields from the user's properties and wires the buttons. update checks
 * the form, writes the changes into the same BackendlessUser object and saves it asynchronously,
 * keeping the copy of the password in the "com.animeme" preferences in step. Tapping the picture
 * either asks for storage permission or opens the gallery; onActivityResult decodes the chosen
 * file into mProfileImage, which uploadImage then sends, replacing any earlier file of the same
 * name. mUser, mProfileImage and mUpdatePassword are shared between these steps and their
 * callbacks.
 */
package com.norlazo.animeme.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.files.BackendlessFile;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.victor.loading.rotate.RotateLoading;
import com.norlazo.animeme.R;
import com.norlazo.animeme.model.ObjectHolder;
import com.norlazo.animeme.model.SetupFragmentData;
import com.norlazo.animeme.utilities.MessageHelper;
import com.norlazo.animeme.utilities.Validation;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class MyAccountFragment extends Fragment {

    /**
     * Request code for the storage permission prompt; the prompt is raised through ActivityCompat
     * on the hosting activity, so the answer is delivered to that activity and not to this
     * fragment.
     */
    public final static int REQUEST_ID_MULTIPLE_PERMISSIONS = 0;
    /**
     * Request codes that onActivityResult checks to tell a gallery pick (1) from a crop result
     * (2).
     */
    private static final int LOAD_IMAGE_RESULT = 1;
    private static final int RESULT_CROP = 2;

    private EditText mEmailField, mStatusField, mPasswordField, mOldPasswordField, mConfirmPasswordField;
    private TextView mUsernameField;
    private Button mUpdateButton, mChangePasswordButton;
    private LinearLayout mChangePasswordContainer;
    private CircleImageView mProfile;
    /**
     * Filesystem path of the last picked image, read from the MediaStore DATA column; the crop
     * branch decodes it again when no cropped bitmap comes back.
     */
    private String mImagePath;

    private RotateLoading mProgressBar;

    /**
     * Set only after a new password passes every check, and read by the save callback to decide
     * whether to store the new password locally; both callbacks reset it to false.
     */
    private boolean mUpdatePassword = false;

    /**
     * The shared account object; email, status, password and profileUrl are edited on it in place
     * before each save.
     */
    private BackendlessUser mUser;
    /**
     * Bitmap to upload, set in onActivityResult and also shown in the profile view by uploadImage
     * once the upload succeeds.
     */
    private Bitmap mProfileImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        view = inflater.inflate(R.layout.my_account_fragment, container, false);

        initUi(view);
        return view;
    }

    private void initUi(View view) {

        // Must run before any listener below can fire, since every click handler and the field
        // setup read mUser.
        mUser = ObjectHolder.getInstance().getUser();

        LinearLayout mMyPostButton = (LinearLayout) view.findViewById(R.id.my_account_my_post_button);
        mMyPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a Backendless where clause for this user's items not marked deleted;
                // doubling each single quote keeps the username inside the quoted literal, so a
                // name ab'c gives owner = 'ab''c'.
                String whereClause = "owner = '" + mUser.getProperty("username").toString().replace("'", "''") + "' AND deleted = false";
                List<SetupFragmentData> setupFragmentData = new ArrayList<>();
                setupFragmentData.add(new SetupFragmentData("Meme", "MemeListFragment", whereClause, ""));
                setupFragmentData.add(new SetupFragmentData("Wallpaper", "WallpaperListFragment", whereClause, ""));
                // The started activity is given only a title in the intent, so its tab setup is
                // stored in ObjectHolder first; both tabs receive the same owner filter.
                ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentData);
                startActivity(new Intent(getContext(), TabActivity.class)
                        .putExtra("AppTitle", "Uploaded"));
            }
        });

        LinearLayout mBlacklistButton = (LinearLayout) view.findViewById(R.id.my_account_blacklist_button);
        mBlacklistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<SetupFragmentData> setupFragmentList = new ArrayList<>();
                setupFragmentList.add(new SetupFragmentData("Blacklist", "BlackListFragment", "", ""));
                // Same hand-off through ObjectHolder, here with one page and an empty filter.
                ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentList);
                startActivity(new Intent(getContext(), SingleActivity.class));
            }
        });

        mChangePasswordContainer = (LinearLayout) view.findViewById(R.id.my_account_password_container);
        mProgressBar = (RotateLoading) view.findViewById(R.id.my_account_progress_bar);
        mUpdateButton = (Button) view.findViewById(R.id.update_account_button);
        mUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                update();
            }
        });

        mChangePasswordButton = (Button) view.findViewById(R.id.change_password_button);
        mChangePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });

        mProfile = (CircleImageView) view.findViewById(R.id.profile_image);
        mProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                List<String> permissions = new ArrayList<>();
                // Only write access to external storage is checked; when it is missing the request
                // is raised and the picker stays closed for this tap.
                if (ContextCompat.checkSelfPermission(getContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

                if (!permissions.isEmpty()) {
                    ActivityCompat.requestPermissions(getActivity(), permissions.
                            toArray(new String[permissions.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
                    // The picker opens on a tap once the permission is granted.
                    return;
                }

                loadImage();
            }
        });

        mUsernameField = (TextView) view.findViewById(R.id.my_account_username_label);
        mEmailField = (EditText) view.findViewById(R.id.my_account_email_edit_text);
        mStatusField = (EditText) view.findViewById(R.id.my_account_status_edit_text);
        mPasswordField = (EditText) view.findViewById(R.id.my_account_password_edit_text);
        mOldPasswordField = (EditText) view.findViewById(R.id.my_account_old_password_edit_text);
        mConfirmPasswordField = (EditText) view.findViewById(R.id.my_account_confirm_password_edit_text);

        mUsernameField.setText(mUser.getProperty("username").toString());
        // The text "null", not a Java null, marks a user without a picture. The picture is loaded
        // with disk and memory caching off because a replaced image keeps the same URL.
        if (!mUser.getProperty("profileUrl").toString().equals("null")) {
            Picasso.with(getContext()).load(mUser.getProperty("profileUrl").toString()).
                    networkPolicy(NetworkPolicy.NO_CACHE).
                    memoryPolicy(MemoryPolicy.NO_CACHE).
                    fit().
                    into(mProfile);
        } else
            Picasso.with(getContext()).load(R.drawable.no_profile_image).into(mProfile);
        String email = mUser.getEmail().equals("null@null.com") ? "" : mUser.getEmail();
        mEmailField.setText(email);
        // Same "null" text marker as profileUrl; it is shown as an empty status.
        String status = !mUser.getProperty("status").toString().equals("null") ?
                mUser.getProperty("status").toString() : "";
        mStatusField.setText(status);
    }


    /**
     * Reads the form and checks it in order, stopping at the first failure with a toast, then
     * applies email, status and possibly the password to mUser and saves it. The old password is
     * compared with the copy under "app_password" in preferences, not with the server.
     */
    public void update() {


        String email = mEmailField.getText().toString().trim();
        // An empty status becomes the text "null", the marker initUi treats as no status; a
        // non-empty status keeps its surrounding spaces, since only the emptiness test is trimmed.
        String status = mStatusField.getText().toString().trim().equals("") ? "null" : mStatusField.getText().toString();
        String oldPassword = mOldPasswordField.getText().toString().trim();
        String password = mPasswordField.getText().toString().trim();
        String confirmPassword = mConfirmPasswordField.getText().toString().trim();


        // The bounds 0 and 100 are checked on the value to be stored, so an empty status is
        // checked as the four-letter marker.
        if (!Validation.isInputValid(status, 0, 100)) {
            MessageHelper.showToast(getActivity(), Validation.inputInvalidMessage("Status", status, true, 0, 100));
            return;
        }

        if (!Validation.isEmailValid(email)) {
            MessageHelper.showToast(getActivity(), "Please enter a valid email address");
            return;
        }

        // The old password is compared only when one is typed; with both the old and new password
        // blank, the save goes ahead without touching the password.
        if ((!oldPassword.isEmpty()) && (!oldPassword.equals(getActivity().getSharedPreferences("com.animeme", Context.MODE_PRIVATE)
                .getString("app_password", "")))) {
            MessageHelper.showToast(getActivity(), "Your old password is incorrect");
            return;
        }

        // A new password needs the old password, a length accepted by Validation with bounds 6 and
        // 20, and a matching confirmation, checked in that order.
        if (!password.isEmpty()) {

            if (oldPassword.isEmpty()) {
                MessageHelper.showToast(getActivity(), "Please enter your old password");
                return;
            }

            if (!Validation.isInputValid(password, 6, 20)) {
                MessageHelper.showToast(getActivity(), Validation.inputInvalidMessage("Password", password, false, 6, 20));
                return;
            }

            if (!confirmPassword.equals(password)) {
                MessageHelper.showToast(getActivity(), "Confirm Password doesn't match Password");
                return;
            }

            // All checks have passed at this point, so a rejected form leaves mUser unchanged.
            mUser.setPassword(password);
            mUpdatePassword = true;

        }

        mUser.setEmail(email);
        mUser.setProperty("status", status);

        // The spinner and the disabled button mark the save in progress; both callbacks undo them.
        mProgressBar.start();
        mUpdateButton.setEnabled(false);
        // Taken now, as the reply may come after the screen is left.
        final SharedPreferences preferences = getActivity().getSharedPreferences("com.animeme", Context.MODE_PRIVATE);

        Backendless.UserService.update(mUser, new AsyncCallback<BackendlessUser>() {
            @Override
            public void handleResponse(BackendlessUser response) {

                // The stored copy is replaced only after the server accepts the new password, so
                // the old-password check keeps matching the server; commit writes it
                // synchronously.
                if (mUpdatePassword) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("app_password", password);
                    editor.commit();
                    mUpdatePassword = false;
                }

                // Clearing the fields on success means the next save changes the password only if
                // one is typed again.
                mOldPasswordField.setText("");
                mPasswordField.setText("");
                mConfirmPasswordField.setText("");

                MessageHelper.showToast(getActivity(), "Update Successful");
                mProgressBar.stop();
                mUpdateButton.setEnabled(true);

            }

            @Override
            public void handleFault(BackendlessFault fault) {
                // The new password was not saved: a later save sends one only when typed again.
                mUpdatePassword = false;
                mUser.removeProperty(BackendlessUser.PASSWORD_KEY);
                mProgressBar.stop();
                mUpdateButton.setEnabled(true);
                MessageHelper.showToast(getActivity(), fault.getMessage());
            }
        });
    }

    /**
     * Opens the system gallery for images; if it cannot be started, the exception is only printed
     * and the screen stays as it was.
     */
    public void loadImage() {

        try {

            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, LOAD_IMAGE_RESULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For a gallery pick, the content URI is resolved to a file path through MediaStore, decoded
     * to a bitmap and uploaded as the user's object id plus ".jpeg" in profileimgs. When a
     * profileUrl already exists, the old file is removed first and the upload follows whether or
     * not removal succeeds, with update false because the URL stays the same.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == LOAD_IMAGE_RESULT) {

            if (resultCode == Activity.RESULT_OK && data != null) {

                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getActivity().getContentResolver().query(
                        selectedImage, filePathColumn, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                // A missing DATA column or an empty result leaves the path null, which the next
                // step reports as an unreadable image.
                mImagePath = columnIndex < 0 || cursor.getCount() == 0 ? null : cursor.getString(columnIndex);

                cursor.close();


                try {
                    // Decoding a large photo at full size can run out of memory; the catch below
                    // turns that into a toast.
                    mProfileImage = mImagePath == null ? null : BitmapFactory.decodeFile(mImagePath);
                    if (mProfileImage == null) {
                        MessageHelper.showToast(getActivity(), "Unable to read this image, please choose another image");
                        return;
                    }

                    // The file name depends only on the user's object id, so each upload
                    // overwrites the same file and URL.
                    final String imageName = mUser.getObjectId() + ".jpeg";
                    // A user without a picture passes true, so uploadImage stores the new URL in
                    // the user record.
                    if (!mUser.getProperty("profileUrl").toString().equals("null")) {

                        Backendless.Files.remove("profileimgs" + "/" + imageName, new AsyncCallback<Void>() {
                            @Override
                            public void handleResponse(Void response) {
                                uploadImage("profileimgs", imageName, false);

                            }

                            @Override
                            public void handleFault(BackendlessFault fault) {

                                MessageHelper.showToast(getActivity(), fault.toString());
                                // A failed removal is shown but does not stop the upload.
                                uploadImage("profileimgs", imageName, false);
                            }
                        });

                    } else {
                        uploadImage("profileimgs", imageName, true);
                    }

                } catch (OutOfMemoryError e) {
                    MessageHelper.showToast(getActivity(), "Profile image too big, please crop it and try again");
                }
            }
        }

        // crop
        if (requestCode == RESULT_CROP) {

            // A successful crop returns its bitmap in the "data" extra; any other result falls
            // back to decoding the earlier picked file at mImagePath.
            if (resultCode == Activity.RESULT_OK) {
                Bundle extras = data.getExtras();
                Bitmap bitmap = extras.getParcelable("data");
                mProfileImage = bitmap;
            } else {
                mProfileImage = BitmapFactory.decodeFile(mImagePath);
            }

            // Same remove-then-upload sequence as the gallery branch.
            try {
                final String imageName = mUser.getObjectId() + ".jpeg";
                if (!mUser.getProperty("profileUrl").toString().equals("null")) {

                    Backendless.Files.remove("profileimgs" + "/" + imageName, new AsyncCallback<Void>() {
                        @Override
                        public void handleResponse(Void response) {
                            uploadImage("profileimgs", imageName, false);

                        }

                        @Override
                        public void handleFault(BackendlessFault fault) {

                            MessageHelper.showToast(getActivity(), fault.toString());
                            uploadImage("profileimgs", imageName, false);
                        }
                    });

                } else {
                    uploadImage("profileimgs", imageName, true);
                }

            } catch (OutOfMemoryError e) {

                MessageHelper.showToast(getActivity(), "Profile image too big, please choose " +
                        "a smaller image and try again");
            }

        }
    }

    /**
     * Compresses mProfileImage to JPEG at quality 40 and uploads it as directory/imageName. On
     * success the new picture is shown at once. When update is true, meaning the user had no
     * picture before, the returned URL is stored in profileUrl, dropped from Picasso's cache and
     * saved to the user; a successful save needs no further action.
     */
    private void uploadImage(String directory, String imageName, final boolean update) {

        Backendless.Files.Android.upload(mProfileImage, Bitmap.CompressFormat.JPEG, 40,
                imageName, directory, new AsyncCallback<BackendlessFile>() {
                    @Override
                    public void handleResponse(BackendlessFile response) {

                        MessageHelper.showToast(getActivity(), "Profile image updated");
                        mProfile.setImageBitmap(mProfileImage);
                        if (update) {
                            mUser.setProperty("profileUrl", response.getFileURL());
                            Picasso.with(getContext()).invalidate(response.getFileURL());
                            Backendless.UserService.update(mUser, new AsyncCallback<BackendlessUser>() {
                                @Override
                                public void handleResponse(BackendlessUser response) {

                                }

                                @Override
                                public void handleFault(BackendlessFault fault) {
                                    MessageHelper.showToast(getActivity(), fault.getMessage());
                                }
                            });
                        }
                    }

                    @Override
                    public void handleFault(BackendlessFault fault) {

                        MessageHelper.showToast(getActivity(), fault.toString());
                    }
                });
    }

    /**
     * Only reveals the password fields; update reads them whether or not they are shown.
     */
    public void changePassword() {
        mChangePasswordButton.setVisibility(View.GONE);
        mChangePasswordContainer.setVisibility(View.VISIBLE);
    }
}
