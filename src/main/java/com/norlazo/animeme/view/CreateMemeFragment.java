/*
 * Lets the user post a meme or a wallpaper to the Backendless backend. The image comes from one of
 * three sources: a gallery image, a typed URL, or a template URL that another screen leaves in the
 * ObjectHolder singleton, which onResume reads. A gallery image is uploaded as soon as it is
 * picked, and the remote URL that comes back is stored in mBackendlessImagePath. The create button
 * calls createMeme or createWallpaper, depending on the meme/wallpaper radio group. Each one
 * validates the fields, builds a model object, saves it asynchronously, and on success finishes
 * the activity and opens a list screen through SingleActivity. onDestroy clears the shared
 * template URL so it does not carry over to a later visit.
 */
package com.norlazo.animeme.view;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.backendless.Backendless;
import com.backendless.BackendlessCollection;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.files.BackendlessFile;
import com.backendless.persistence.BackendlessDataQuery;
import com.squareup.picasso.Picasso;
import com.victor.loading.rotate.RotateLoading;
import com.norlazo.animeme.R;
import com.norlazo.animeme.model.Meme;
import com.norlazo.animeme.model.ObjectHolder;
import com.norlazo.animeme.model.SetupFragmentData;
import com.norlazo.animeme.model.Template;
import com.norlazo.animeme.model.Wallpaper;
import com.norlazo.animeme.utilities.BackendlessHelper;
import com.norlazo.animeme.utilities.MessageHelper;
import com.norlazo.animeme.utilities.Validation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Views are bound in onCreateView, and the listeners and async callbacks registered there read
 * these fields, so none of them may be used before the view has been created.
 */
public class CreateMemeFragment extends Fragment {

    private Button mMemeCreateButton;
    private RadioButton mUrlRadioButton, mImageRadioButton, mTemplateRadioButton;
    private RotateLoading mProgressBar;
    private Switch mMemeSwitch;
    private EditText mMemeDescription, mMemeTopMeme, mMemeBotMeme, mMemeUrl, mMemeTagOne, mMemeTagTwo, mMemeTagThree;
    private ImageView mMemeImage, mTemplateImage;
    /**
     * Read by the create button and by onActivityResult to choose between the meme and wallpaper
     * paths. It is assigned at the end of onCreateView, which is safe because clicks arrive only
     * after the view is built.
     */
    RadioGroup mMemeWallpaperRadioGroup;
    /**
     * Only mBackendlessImagePath starts as an empty string, and mImagePath starts as null. The
     * empty string means no upload has succeeded yet, and both create methods test equals("") to
     * decide whether to use the typed URL instead.
     */
    private String mImagePath, mBackendlessImagePath = "";
    /**
     * Holds the decoded gallery image so that uploadImage can send it and its success callback can
     * display the same bitmap.
     */
    private Bitmap mTmpMemeImage;
    /**
     * Request code that onActivityResult matches to recognise a reply from the gallery picker.
     */
    private static final int LOAD_IMAGE_RESULT = 1;
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 0;
    /**
     * Template row matching the chosen template URL, found in onResume. It stays null until
     * exactly one row is found. createMeme copies its tags into the meme and increments its use
     * count.
     */
    private Template mTemplate;

    public CreateMemeFragment() {
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.create_meme_fragment, container, false);
        mMemeCreateButton = (Button) rootView.findViewById(R.id.create_meme_create_button);
        mUrlRadioButton = (RadioButton) rootView.findViewById(R.id.create_meme_url_radio_button);
        mImageRadioButton = (RadioButton) rootView.findViewById(R.id.create_meme_image_radio_button);
        mTemplateRadioButton = (RadioButton) rootView.findViewById(R.id.create_meme_template_radio_button);
        mProgressBar = (RotateLoading) rootView.findViewById(R.id.create_item_progress_bar);
        mMemeSwitch = (Switch) rootView.findViewById(R.id.create_meme_switch_button);
        mMemeDescription = (EditText) rootView.findViewById(R.id.create_meme_description);
        mMemeTopMeme = (EditText) rootView.findViewById(R.id.create_meme_top_meme);
        mMemeBotMeme = (EditText) rootView.findViewById(R.id.create_meme_bot_meme);
        mMemeUrl = (EditText) rootView.findViewById(R.id.create_meme_url);
        mMemeTagOne = (EditText) rootView.findViewById(R.id.create_meme_tag_one);
        mMemeTagTwo = (EditText) rootView.findViewById(R.id.create_meme_tag_two);
        mMemeTagThree = (EditText) rootView.findViewById(R.id.create_meme_tag_three);
        mMemeImage = (ImageView) rootView
                .findViewById(R.id.create_meme_sample_image);

        // Only the write-storage permission is checked. A list is still built because
        // requestPermissions takes an array of permissions.
        mMemeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                List<String> perList = new ArrayList<>();
                int writeStoragePermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

                if (writeStoragePermission != PackageManager.PERMISSION_GRANTED) {
                    perList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }

                if (!perList.isEmpty()) {
                    ActivityCompat.requestPermissions(getActivity(), perList.toArray(new String[perList.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
                    // The picker opens on a tap once the permission is granted.
                    return;
                }



                loadImage();
            }
        });

        // The Intent carries no extras. The screen to show is described by a single
        // SetupFragmentData naming TemplateFragment, placed in ObjectHolder before the activity
        // starts. The chosen template URL comes back through ObjectHolder and is applied in
        // onResume.
        mTemplateImage = (ImageView) rootView.findViewById(R.id.create_meme_tempalte_sample_image);
        mTemplateImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                List<SetupFragmentData> list = new ArrayList<SetupFragmentData>();
                SetupFragmentData setupFragmentData = new SetupFragmentData("Template", "TemplateFragment", "", "");
                list.add(setupFragmentData);

                ObjectHolder.getInstance().setSetupFragmentDataList(list);
                startActivity(new Intent(getContext(), SingleActivity.class));
            }
        });

        // The switch is reset before its listener is attached, so this call does not trigger the
        // visibility change below.
        mMemeSwitch.setChecked(false);

        mMemeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // On means a captioned meme. createMeme then requires top or bottom text and sets
                // the meme type to 1 instead of 0.
                if (isChecked) {
                    mMemeTopMeme.setVisibility(View.VISIBLE);
                    mMemeBotMeme.setVisibility(View.VISIBLE);
                } else {
                    mMemeTopMeme.setVisibility(View.GONE);
                    mMemeBotMeme.setVisibility(View.GONE);
                }
            }
        });

        mMemeCreateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any state other than the meme button being checked, including no button checked,
                // takes the wallpaper path.
                if (mMemeWallpaperRadioGroup.getCheckedRadioButtonId() == R.id.create_meme_meme_radio_button) {
                    createMeme();
                } else {
                    createWallpaper();
                }
            }
        });


        // Switches between the image, URL and template sources. The template source forces the
        // caption switch on and disables it, so every template meme must carry top or bottom text.
        // The other two sources turn the switch off and enable it again.
        RadioGroup radioGroup = (RadioGroup) rootView.findViewById(R.id.create_meme_image_or_url_radio_group);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.create_meme_image_radio_button:
                        mMemeImage.setVisibility(View.VISIBLE);
                        mMemeUrl.setVisibility(View.GONE);
                        mTemplateImage.setVisibility(View.GONE);
                        mMemeSwitch.setChecked(false);
                        mMemeSwitch.setEnabled(true);
                        break;
                    case R.id.create_meme_url_radio_button:
                        mMemeUrl.setVisibility(View.VISIBLE);
                        mMemeImage.setVisibility(View.GONE);
                        mTemplateImage.setVisibility(View.GONE);

                        mMemeSwitch.setChecked(false);
                        mMemeSwitch.setEnabled(true);
                        break;
                    case R.id.create_meme_template_radio_button:
                        mMemeImage.setVisibility(View.GONE);
                        mMemeUrl.setVisibility(View.GONE);
                        mTemplateImage.setVisibility(View.VISIBLE);

                        mMemeSwitch.setChecked(true);
                        mMemeSwitch.setEnabled(false);
                        break;
                }
            }
        });

        mMemeWallpaperRadioGroup = (RadioGroup) rootView.findViewById(R.id.create_meme_meme_or_wallpaper_radio_group);
        // Wallpaper mode hides the description, the caption fields, the switch and the template
        // option. Both branches select the image source, which fires the source listener above
        // only when the checked button actually changes.
        mMemeWallpaperRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.create_meme_meme_radio_button:

                        mMemeDescription.setVisibility(View.VISIBLE);
                        mMemeSwitch.setVisibility(View.VISIBLE);
                        mMemeSwitch.setChecked(false);
                        mTemplateRadioButton.setVisibility(View.VISIBLE);

                        mImageRadioButton.setChecked(true);
                        break;
                    case R.id.create_meme_wallpaper_radio_button:

                        mMemeDescription.setVisibility(View.GONE);
                        mMemeTopMeme.setVisibility(View.GONE);
                        mMemeSwitch.setVisibility(View.GONE);
                        mMemeBotMeme.setVisibility(View.GONE);
                        mTemplateRadioButton.setVisibility(View.GONE);

                        mImageRadioButton.setChecked(true);
                        break;
                }
            }
        });

        return rootView;
    }

    /**
     * The picker's result arrives in onActivityResult under LOAD_IMAGE_RESULT. If starting it
     * throws, for example because no app handles ACTION_PICK, the stack trace is printed and
     * nothing else happens.
     */
    private void loadImage() {
        try {
            Intent loadImageIntent = new Intent(
                    Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

            startActivityForResult(loadImageIntent, LOAD_IMAGE_RESULT);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes, cancelled picks and a null Intent are ignored, so mImagePath and
        // mTmpMemeImage keep their previous values.
        if (requestCode == LOAD_IMAGE_RESULT && resultCode == Activity.RESULT_OK && null != data) {
            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            // Looks up the DATA column to turn the content Uri into a file path that BitmapFactory
            // can open.
            Cursor cursor = getActivity().getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            // The path becomes null when the column is missing or the cursor has no rows. Decoding
            // is then skipped and the "unable to read" toast is shown.
            mImagePath = columnIndex < 0 || cursor.getCount() == 0 ? null : cursor.getString(columnIndex);
            cursor.close();

            try {
                // decodeFile returns null for a file it cannot decode. A very large image can
                // throw OutOfMemoryError, which the catch below turns into a toast.
                mTmpMemeImage = mImagePath == null ? null : BitmapFactory.decodeFile(mImagePath);
                if (mTmpMemeImage == null) {
                    MessageHelper.showToast(getActivity(), "Unable to read this image, please select another image");
                    return;
                }
                // The folder follows the current meme/wallpaper choice, and a random UUID with a
                // .jpeg suffix keeps each file name unique.
                if (mMemeWallpaperRadioGroup.getCheckedRadioButtonId() == R.id.create_meme_meme_radio_button) {
                    uploadImage("meme", UUID.randomUUID().toString() + ".jpeg");
                } else {
                    uploadImage("wallpaper", UUID.randomUUID().toString() + ".jpeg");
                }
            } catch (OutOfMemoryError error) {
                MessageHelper.showToast(getActivity(), "Image too big, please select a smaller image");
            }
        }
    }

    /**
     * Compresses mTmpMemeImage as JPEG at quality 75 and uploads it. Until the reply arrives,
     * mBackendlessImagePath keeps its earlier value, so a create pressed in the meantime sees no
     * new upload.
     */
    private void uploadImage(String memeWallpaper, String fileName) {
        mProgressBar.start();

        Backendless.Files.Android.upload(mTmpMemeImage, Bitmap.CompressFormat.JPEG, 75, fileName, memeWallpaper, new AsyncCallback<BackendlessFile>() {
            @Override
            public void handleResponse(BackendlessFile backendlessFile) {
                mMemeImage.setImageBitmap(mTmpMemeImage);
                mMemeImage.setScaleType(ImageView.ScaleType.FIT_XY);
                // This URL takes priority over a typed URL in both createMeme and createWallpaper.
                mBackendlessImagePath = backendlessFile.getFileURL();
                mProgressBar.stop();
            }

            @Override
            public void handleFault(BackendlessFault backendlessFault) {
                // On failure, mBackendlessImagePath keeps whatever value it had, either empty or
                // an earlier upload's URL.
                MessageHelper.showToast(getActivity(), backendlessFault.toString());
                mProgressBar.stop();
            }
        });
    }

    /**
     * Runs its checks in a fixed order: ban status, caption text, template choice, presence of a
     * source, URL format, then the word filter on six fields. Any failed check shows a toast,
     * stops the spinner, re-enables the button and returns. The button stays disabled while the
     * save is in flight, which blocks double submits.
     */
    private void createMeme() {
        mProgressBar.start();
        mMemeCreateButton.setEnabled(false);

        String memeDescription = mMemeDescription.getText().toString().trim();
        String memeTopText = mMemeTopMeme.getText().toString().trim();
        String memeBotText = mMemeBotMeme.getText().toString().trim();
        String memeUrl = mMemeUrl.getText().toString().trim();
        String tagOne = mMemeTagOne.getText().toString().trim();
        String tagTwo = mMemeTagTwo.getText().toString().trim();
        String tagThree = mMemeTagThree.getText().toString().trim();

        // The banned property is cast to int. A value of 1 ends the process through System.exit,
        // leaving the spinner running and the button disabled.
        int userAccountStatus = (int) ObjectHolder.getInstance().getUser().getProperty("banned");
        if (userAccountStatus == 1) {
            System.exit(0);
            return;
        }

        // With captions on, at least one of the two texts is required. Top text "hi" with an empty
        // bottom text passes, and both empty fails.
        if (mMemeSwitch.isChecked()) {
            if (memeTopText.equals("") && memeBotText.equals("")) {
                MessageHelper.showLongToast(getActivity(), "Please write something for top or bottom text");
                mProgressBar.stop();
                mMemeCreateButton.setEnabled(true);
                return;
            }
        }

        // Choosing the template source is not enough on its own; a URL must also have been set in
        // ObjectHolder by the template screen.
        if (ObjectHolder.getInstance().getTemplateUrl() == null && mTemplateRadioButton.isChecked()) {
            MessageHelper.showLongToast(getActivity(), "Please choose a template");
            mProgressBar.stop();
            mMemeCreateButton.setEnabled(true);
            return;
        }

        // For the image or URL source, either an uploaded image or a typed URL is required. With
        // the template source this check is skipped.
        if (mBackendlessImagePath.equals("") && memeUrl.equals("") && !mTemplateRadioButton.isChecked()) {
            MessageHelper.showLongToast(getActivity(), "Please upload an image or enter an URL");
            mProgressBar.stop();
            mMemeCreateButton.setEnabled(true);
            return;
        }

        // Only a typed URL is format-checked; an uploaded image skips this test. A URL passes if
        // Validation accepts it either as an image format or as a YouTube link.
        if (!mTemplateRadioButton.isChecked() && mBackendlessImagePath.equals("")) {
            if (!Validation.isValidImageFormat(memeUrl) && !Validation.isYouTubeVideo(memeUrl)) {
                MessageHelper.showLongToast(getActivity(), "Currently we only support gif/jpg/jepg/png/bmp image formats and Youtube video URL");
                mProgressBar.stop();
                mMemeCreateButton.setEnabled(true);
                return;
            }
        }


        // Fields are checked one at a time, and only the first field that fails is reported.
        if (Validation.containInappropriateWord(memeDescription)) {
            MessageHelper.showLongToast(getActivity(), "Description contains inappropriate word(s)");
            mProgressBar.stop();
            mMemeCreateButton.setEnabled(true);
            return;
        }

        if (Validation.containInappropriateWord(memeTopText)) {
            MessageHelper.showLongToast(getActivity(), "Top Text contains inappropriate word(s)");
            mProgressBar.stop();
            mMemeCreateButton.setEnabled(true);
            return;
        }

        if (Validation.containInappropriateWord(memeBotText)) {
            MessageHelper.showLongToast(getActivity(), "Bottom Text contains inappropriate word(s)");
            mProgressBar.stop();
            mMemeCreateButton.setEnabled(true);
            return;
        }

        if (Validation.containInappropriateWord(tagOne)) {
            MessageHelper.showLongToast(getActivity(), "Tag One contains inappropriate word(s)");
            mProgressBar.stop();
            mMemeCreateButton.setEnabled(true);
            return;
        }

        if (Validation.containInappropriateWord(tagTwo)) {
            MessageHelper.showLongToast(getActivity(), "Tag Two contains inappropriate word(s)");
            mProgressBar.stop();
            mMemeCreateButton.setEnabled(true);
            return;
        }

        if (Validation.containInappropriateWord(tagThree)) {
            MessageHelper.showLongToast(getActivity(), "Tag Three contains inappropriate word(s)");
            mProgressBar.stop();
            mMemeCreateButton.setEnabled(true);
            return;
        }

        // Missing values are stored as the literal string "null" rather than an empty string. The
        // same convention applies to every empty text field below.
        String tags = mTemplate == null ? "null" : mTemplate.getTags();

        Meme meme = new Meme();
        // Type 0 is a plain image and type 1 a captioned one. A YouTube link later overrides the
        // type to 3.
        meme.setType(mMemeSwitch.isChecked() ? 1 : 0);
        // Non-empty text is passed through escapeJava, so a line break is stored as a backslash
        // followed by n, and a double quote becomes a backslash and a quote.
        meme.setDescription(memeDescription.equals("") ? "null" : StringEscapeUtils.escapeJava(memeDescription));
        meme.setTopText(memeTopText.equals("") ? "null" : StringEscapeUtils.escapeJava(memeTopText));
        meme.setBotText(memeBotText.equals("") ? "null" : StringEscapeUtils.escapeJava(memeBotText));
        meme.setTagOne(tagOne.equals("") ? "null" : StringEscapeUtils.escapeJava(tagOne));
        meme.setTagTwo(tagTwo.equals("") ? "null" : StringEscapeUtils.escapeJava(tagTwo));
        meme.setTagThree(tagThree.equals("") ? "null" : StringEscapeUtils.escapeJava(tagThree));
        meme.setOtherTag(tags);
        meme.setVideoUrl("null");


        // The typed URL is tested for YouTube first, so a YouTube link produces a video meme with
        // a "null" meme URL even when an upload exists. Otherwise the uploaded path wins over the
        // typed URL; if both are set, the uploaded path is saved.
        if (!mTemplateRadioButton.isChecked()) {
            //Check if youtube url
            if (Validation.isYouTubeVideo(memeUrl)) {
                meme.setMemeUrl("null");
                meme.setVideoUrl(memeUrl);
                meme.setType(3);
            } else {
                meme.setMemeUrl(mBackendlessImagePath.equals("") ? memeUrl : mBackendlessImagePath);
            }
        } else {

            //Check if youtube url
            if (Validation.isYouTubeVideo(ObjectHolder.getInstance().getTemplateUrl())) {
                meme.setMemeUrl("null");
                meme.setVideoUrl(ObjectHolder.getInstance().getTemplateUrl());
                meme.setType(3);
            } else {
                meme.setMemeUrl(ObjectHolder.getInstance().getTemplateUrl());
            }
        }
        // Owner, profile picture and visibility are copied from the logged-in user's properties.
        // The allowPost value decides whether the post is displayed.
        meme.setOwner(ObjectHolder.getInstance().getUser().getProperty("username").toString());
        meme.setProfileUrl(ObjectHolder.getInstance().getUser().getProperty("profileUrl").toString());
        meme.setDisplay((Boolean) ObjectHolder.getInstance().getUser().getProperty("allowPost"));

        // Sets the template's update time to now and adds one to its use count. The save is not
        // awaited and both callbacks are empty, so a failed template update neither blocks nor
        // reports anything about the meme save.
        if (mTemplate != null && mTemplateRadioButton.isChecked()) {
            mTemplate.setUpdatedTime(new Date());
            mTemplate.setUsed(mTemplate.getUsed() + 1);
            Backendless.Persistence.save(mTemplate, new AsyncCallback<Template>() {
                @Override
                public void handleResponse(Template template) {

                }

                @Override
                public void handleFault(BackendlessFault backendlessFault) {

                }

            });
        }

        // On success, the current activity is finished and the "New" MemeListFragment is opened
        // through ObjectHolder and SingleActivity, the same hand-off used for the template screen.
        Backendless.Persistence.save(meme, new AsyncCallback<Meme>() {
            @Override
            public void handleResponse(Meme meme) {
                mProgressBar.stop();
                // The screen may have been left before the reply came
                if (getActivity() == null)
                    return;
                getActivity().finish();
                List<SetupFragmentData> list = new ArrayList<SetupFragmentData>();
                SetupFragmentData setupFragmentData = new SetupFragmentData("New", "MemeListFragment", "", "");
                list.add(setupFragmentData);
                ObjectHolder.getInstance().setSetupFragmentDataList(list);
                startActivity(new Intent(getContext(), SingleActivity.class));
            }

            @Override
            public void handleFault(BackendlessFault backendlessFault) {
                // Re-enabling the button lets the user retry with the same field values.
                MessageHelper.showToast(getActivity(), "Failed to create meme, please try again later");
                mProgressBar.stop();
                mMemeCreateButton.setEnabled(true);
            }
        });
    }

    /**
     * Follows the same check-then-save pattern as createMeme, but with only a URL and three tags.
     * There is no description, caption or template, and the tags are stored as typed, without
     * escaping.
     */
    private void createWallpaper() {
        mProgressBar.start();
        mMemeCreateButton.setEnabled(false);

        String memeUrl = mMemeUrl.getText().toString().trim();
        String tagOne = mMemeTagOne.getText().toString().trim();
        String tagTwo = mMemeTagTwo.getText().toString().trim();
        String tagThree = mMemeTagThree.getText().toString().trim();

        // As in createMeme, a banned value of 1 ends the process before any other check runs.
        int userAccountStatus = (int) ObjectHolder.getInstance().getUser().getProperty("banned");
        if (userAccountStatus == 1) {
            System.exit(0);
            return;
        }

        if (mBackendlessImagePath.equals("") && memeUrl.equals("")) {
            MessageHelper.showLongToast(getActivity(), "Please upload an image or enter an URL");
            mProgressBar.stop();
            mMemeCreateButton.setEnabled(true);
            return;
        }

        // Applies only when nothing was uploaded. The test is a case-sensitive suffix check, so
        // "a.png" passes, "a.PNG" fails, and YouTube links are rejected.
        if (mBackendlessImagePath.equals("") && !memeUrl.endsWith(".gif") && !memeUrl.endsWith(".jpg") && !memeUrl.endsWith(".jpeg") && !memeUrl.endsWith(".png") && !memeUrl.endsWith(".bmp")) {
            MessageHelper.showLongToast(getActivity(), "Currently we only support gif/jpg/jepg/png/bmp image formats");
            mProgressBar.stop();
            mMemeCreateButton.setEnabled(true);
            return;
        }

        if (Validation.containInappropriateWord(tagOne)) {
            MessageHelper.showLongToast(getActivity(), "Tag One contains inappropriate word(s)");
            mProgressBar.stop();
            mMemeCreateButton.setEnabled(true);
            return;
        }

        if (Validation.containInappropriateWord(tagTwo)) {
            MessageHelper.showLongToast(getActivity(), "Tag Two contains inappropriate word(s)");
            mProgressBar.stop();
            mMemeCreateButton.setEnabled(true);
            return;
        }

        if (Validation.containInappropriateWord(tagThree)) {
            MessageHelper.showLongToast(getActivity(), "Tag Three contains inappropriate word(s)");
            mProgressBar.stop();
            mMemeCreateButton.setEnabled(true);
            return;
        }

        Wallpaper wallpaper = new Wallpaper();
        wallpaper.setTagOne(tagOne.equals("") ? "null" : tagOne);
        wallpaper.setTagTwo(tagTwo.equals("") ? "null" : tagTwo);
        wallpaper.setTagThree(tagThree.equals("") ? "null" : tagThree);
        // Same priority as for memes: an uploaded image's URL is used when present, otherwise the
        // typed URL.
        wallpaper.setWallpaperUrl(mBackendlessImagePath.equals("") ? memeUrl : mBackendlessImagePath);
        wallpaper.setOwner(ObjectHolder.getInstance().getUser().getProperty("username").toString());
        wallpaper.setProfileUrl(ObjectHolder.getInstance().getUser().getProperty("profileUrl").toString());
        wallpaper.setDisplay((Boolean) ObjectHolder.getInstance().getUser().getProperty("allowPost"));


        // On success, the activity is finished and the "New" WallpaperListFragment is opened,
        // mirroring the meme path.
        Backendless.Persistence.save(wallpaper, new AsyncCallback<Wallpaper>() {
            @Override
            public void handleResponse(Wallpaper wallpaper) {
                mProgressBar.stop();
                // The screen may have been left before the reply came
                if (getActivity() == null)
                    return;
                getActivity().finish();
                List<SetupFragmentData> list = new ArrayList<SetupFragmentData>();
                SetupFragmentData setupFragmentData = new SetupFragmentData("New", "WallpaperListFragment", "", "");
                list.add(setupFragmentData);
                ObjectHolder.getInstance().setSetupFragmentDataList(list);
                startActivity(new Intent(getContext(), SingleActivity.class));
            }

            @Override
            public void handleFault(BackendlessFault backendlessFault) {
                MessageHelper.showToast(getActivity(), "Failed to upload wallpaper, please try again later");
                mProgressBar.stop();
                mMemeCreateButton.setEnabled(true);
            }
        });
    }

    /**
     * Runs on every return to this screen, including coming back from the template chooser. A
     * YouTube template URL selects the URL source and fills the URL field. Any other URL selects
     * the template source, shows the image, and looks up the matching Template row. Any exception
     * thrown here finishes every activity in the task and ends the process.
     */
    @Override
    public void onResume() {

        try {
            super.onResume();

            if (ObjectHolder.getInstance().getTemplateUrl() != null) {

                if (!Validation.isYouTubeVideo(ObjectHolder.getInstance().getTemplateUrl())) {
                    // Checking the template button fires the source listener, which already turns
                    // the switch on and disables it. The next two lines repeat that for the case
                    // where the button was already checked and no event fires.
                    mTemplateRadioButton.setChecked(true);
                    mMemeSwitch.setChecked(true);
                    mMemeSwitch.setEnabled(false);

                    // Shows the placeholder while the image loads and image_not_found if loading
                    // fails.
                    Picasso
                            .with(getContext())
                            .load(ObjectHolder.getInstance().getTemplateUrl())
                            .error(R.drawable.image_not_found)
                            .placeholder(R.drawable.image_placeholder)
                            .into(mTemplateImage);


                    // Single quotes are doubled so the URL stays inside the string literal
                    String whereClause = "url = '" + ObjectHolder.getInstance().getTemplateUrl().replace("'", "''") + "'";
                    // BackendlessHelper receives 1 and 0, the ordering "created Desc" and the
                    // where clause that matches the template URL.
                    BackendlessDataQuery query = BackendlessHelper.setUpQueryWithOffset(1, 0, "created Desc", whereClause);

                    Backendless.Persistence.of(Template.class).find(query,
                            new AsyncCallback<BackendlessCollection<Template>>() {
                                @Override
                                public void handleResponse(BackendlessCollection<Template> template) {
                                    // mTemplate is set only when the page holds exactly one row.
                                    // Otherwise it keeps its previous value, possibly null.
                                    if (template.getCurrentPage().size() == 1) {
                                        mTemplate = template.getCurrentPage().get(0);
                                    }
                                }

                                @Override
                                public void handleFault(BackendlessFault backendlessFault) {
                                    MessageHelper.showToast(getContext(), backendlessFault.getMessage());
                                }
                            });
                } else {

                    // Selecting the URL source fires its listener, which turns the switch off.
                    // Setting the switch on afterwards overrides that reset, so this order
                    // matters.
                    mUrlRadioButton.setChecked(true);
                    mMemeSwitch.setChecked(true);
                    mMemeUrl.setText(ObjectHolder.getInstance().getTemplateUrl());
                }
            }
        } catch (Exception ex) {
            ActivityCompat.finishAffinity(getActivity());
            System.exit(0);
        }
    }

    @Override
    public void onDestroy() {
        // Clears the shared URL before tearing down, so the next visit does not reselect the same
        // template in onResume.
        ObjectHolder.getInstance().setTemplateUrl(null);
        super.onDestroy();
    }
}
