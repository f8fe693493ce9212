package com.ralnevan.us.android.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnevan.global.android.data.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in platform user, with the account fields beside the public ones of User. The server
 * sends and takes the account fields under the keys of {@link Field} ("gamertag", "email",
 * "opt_in", "first_name", ...) and the account grade as "grade" (1 for a guest, 2 for a full
 * account). The password and the social token are kept for the requests that need them and are
 * never written to JSON.
 */
public class MBUUser extends User {

    /**
     * The SharedPreferences file that holds the credentials of the device's guest account, and its
     * keys. The guest registration writes them there and deleting the guest credentials clears
     * them.
     */
    public static final String GUEST_PREFERENCES = "ralnevan_guest_credentials";

    public static final String GUEST_USERNAME_KEY = "username";

    public static final String GUEST_SECRET_KEY = "secret";

    /**
     * The user fields that requests name, with their keys on the server.
     */
    public enum Field {
        ID("id"),
        USER_ID("user_id"),
        NICKNAME("nickname"),
        DISPLAY_NAME("displayName"),
        THUMBNAIL_URL("thumbnailUrl"),
        HAS_APP("hasApp"),
        AGE_RESTRICTED("ageRestricted"),
        AGE("age"),
        GAMERTAG("gamertag"),
        EMAIL("email"),
        OPTIN("opt_in"),
        FIRST_NAME("first_name"),
        LAST_NAME("last_name"),
        ABOUT_ME("about_me"),
        BADGE_ID("badge_id");

        private final String key;

        Field(final String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    private int grade;

    private String gamertag;

    private String email;

    private boolean optIn;

    private String firstName;

    private String lastName;

    private String aboutMe;

    private String avatarUrl;

    private String birthday;

    private String name;

    private String password;

    private String socialToken;

    /**
     * Reads a user from the server's user object. Missing keys leave the fields unset.
     */
    public static MBUUser fromJson(final JSONObject json) {
        final MBUUser user = new MBUUser();
        user.readJson(json);
        return user;
    }

    public static String getSavedGuestUsername(final Context context) {
        return guestPreferences(context).getString(GUEST_USERNAME_KEY, null);
    }

    public static String getSavedGuestSecret(final Context context) {
        return guestPreferences(context).getString(GUEST_SECRET_KEY, null);
    }

    private static SharedPreferences guestPreferences(final Context context) {
        return context.getSharedPreferences(GUEST_PREFERENCES, Context.MODE_PRIVATE);
    }

    @Override
    protected void readJson(final JSONObject json) {
        super.readJson(json);
        grade = json.optInt("grade", grade);
        gamertag = json.optString(Field.GAMERTAG.getKey(), gamertag);
        email = json.optString(Field.EMAIL.getKey(), email);
        optIn = json.optBoolean(Field.OPTIN.getKey(), optIn);
        firstName = json.optString(Field.FIRST_NAME.getKey(), firstName);
        lastName = json.optString(Field.LAST_NAME.getKey(), lastName);
        aboutMe = json.optString(Field.ABOUT_ME.getKey(), aboutMe);
        avatarUrl = json.optString("avatar_url", avatarUrl);
        birthday = json.optString("birthday", birthday);
        name = json.optString("name", name);
    }

    @Override
    public JSONObject toJson() {
        final JSONObject json = super.toJson();
        try {
            json.put("grade", grade);
            json.put(Field.GAMERTAG.getKey(), gamertag);
            json.put(Field.EMAIL.getKey(), email);
            json.put(Field.OPTIN.getKey(), optIn);
            json.put(Field.FIRST_NAME.getKey(), firstName);
            json.put(Field.LAST_NAME.getKey(), lastName);
            json.put(Field.ABOUT_ME.getKey(), aboutMe);
            json.put("avatar_url", avatarUrl);
            json.put("birthday", birthday);
            json.put("name", name);
        } catch (final JSONException e) {
            // put only throws for a null key or a non-finite number; neither occurs here.
        }
        return json;
    }

    public int getGrade() {
        return grade;
    }

    public void setGrade(final int grade) {
        this.grade = grade;
    }

    public void setGamertag(final String gamertag) {
        this.gamertag = gamertag;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(final String email) {
        this.email = email;
    }

    /**
     * Whether the user takes marketing email, sent as "opt_in"; setOptIn and setEmailOptIn set this
     * one value.
     */
    public void setOptIn(final boolean optIn) {
        this.optIn = optIn;
    }

    public void setEmailOptIn(final boolean emailOptIn) {
        this.optIn = emailOptIn;
    }

    public void setFirstName(final String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(final String lastName) {
        this.lastName = lastName;
    }

    public void setAboutMe(final String aboutMe) {
        this.aboutMe = aboutMe;
    }

    public void setAvatarUrl(final String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setBirthday(final String birthday) {
        this.birthday = birthday;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public String getSocialToken() {
        return socialToken;
    }

    public void setSocialToken(final String socialToken) {
        this.socialToken = socialToken;
    }
}
