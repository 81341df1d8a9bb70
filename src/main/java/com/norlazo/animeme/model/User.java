/*
 * Extends BackendlessUser only to hold string constants: upload directory names, the profile image
 * extension, placeholder values for text and email, and the property keys for status, profile URL,
 * username and banned state.
 */
package com.norlazo.animeme.model;

import com.backendless.BackendlessUser;

public class User extends BackendlessUser {

    public static final String MEME_DIRECTORY_NAME = "meme";
    public static final String WALLPAPER_DIRECTORY_NAME = "wallpaper";
    public static final String PROFILE_DIRECTORY_NAME = "profileimgs";
    public static final String DEFAULT_STRING_VALUE = "null";
    public static final String PROFILE_IMAGE_TYPE = ".jpeg";
    public static final String DEFAULT_EMAIL_VALUE = "null@null.com";
    public static final String USER_STATUS_KEY = "status";
    public static final String USER_PROFILE_URL_KEY = "profileUrl";
    public static final String USER_USERNAME_KEY = "username";
    public static final String USER_BANNED_KEY = "banned";

}
