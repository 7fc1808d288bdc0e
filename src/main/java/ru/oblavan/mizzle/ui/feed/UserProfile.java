/*
 * Builds a read-only snapshot of one user from a JSON object. The only way in is fromJson, which
 * runs the private constructor; every field is final and both custom-field lists are wrapped
 * read-only. Most text goes through clean, which turns null and the literal text "null" into empty
 * strings. Numbers fall back to 0 and flags to false when a key is missing. The avatar path goes
 * through InstanceUrl.resolve with the caller's instance URL.
 */
package ru.oblavan.mizzle.ui.feed;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.oblavan.mizzle.data.api.InstanceUrl;

final class UserProfile {
    final long id;
    final String name;
    final String status;
    final String screenName;
    final String avatarUrl;
    final String about;
    final String city;
    final String country;
    final String homeTown;
    final String birthday;
    /**
     * Raw integers copied as sent; 0 when the key is missing or not numeric.
     */
    final int sex;
    final int relation;
    final String mobilePhone;
    final String homePhone;
    final String email;
    final String telegram;
    final String skype;
    final String facebook;
    final String twitter;
    final String instagram;
    final String universityName;
    final String facultyName;
    final int graduation;
    final String activities;
    final String interests;
    final String music;
    final String movies;
    final String tv;
    final String books;
    final String games;
    final String quotes;
    /**
     * Split by each entry's type value in the constructor; either list may be empty.
     */
    final List<CustomField> customContacts;
    final List<CustomField> customPersonal;
    final int friends;
    final int followers;
    final int photos;
    final int audios;
    final int groups;
    final int gifts;
    final boolean online;
    final boolean verified;
    final boolean deactivated;
    /**
     * Taken from last_seen.time; 0 when there is no last_seen object.
     */
    final long lastSeen;

    private UserProfile(JSONObject user, String instanceUrl) {
        id = user.optLong("id");
        // Trimming drops the joining space when one part is empty, so a user with only a last name
        // gets no leading space. These two parts do not go through clean.
        name = (user.optString("first_name", "")
                + " "
                + user.optString("last_name", "")).trim();
        status = clean(user.optString("status", ""));
        screenName = clean(user.optString("screen_name", ""));
        // Takes the largest photo present: photo_400_orig, then photo_200_orig, then photo_200.
        // A null or empty value counts as absent. The chosen value is resolved against the
        // instance URL.
        String photo = clean(user.optString("photo_400_orig", ""));
        if (photo.isEmpty()) photo = clean(user.optString("photo_200_orig", ""));
        if (photo.isEmpty()) photo = clean(user.optString("photo_200", ""));
        avatarUrl = resolve(instanceUrl, photo);
        about = clean(user.optString("about", ""));
        // city and country arrive as objects carrying a title; a missing key or a non-object value
        // leaves the field empty.
        JSONObject city = user.optJSONObject("city");
        this.city = city == null ? "" : clean(city.optString("title", ""));
        JSONObject country = user.optJSONObject("country");
        this.country = country == null ? "" : clean(country.optString("title", ""));
        homeTown = clean(user.optString("home_town", ""));
        birthday = clean(user.optString("bdate", ""));
        // optInt also accepts numeric strings, so "2" and 2 read the same; anything else gives 0.
        sex = user.optInt("sex");
        relation = user.optInt("relation");
        mobilePhone = clean(user.optString("mobile_phone", ""));
        homePhone = clean(user.optString("home_phone", ""));
        email = clean(user.optString("email", ""));
        telegram = clean(user.optString("telegram", ""));
        skype = clean(user.optString("skype", ""));
        facebook = clean(user.optString("facebook", ""));
        twitter = clean(user.optString("twitter", ""));
        instagram = clean(user.optString("instagram", ""));
        universityName = clean(user.optString("university_name", ""));
        facultyName = clean(user.optString("faculty_name", ""));
        graduation = user.optInt("graduation");
        activities = clean(user.optString("activities", ""));
        interests = clean(user.optString("interests", ""));
        music = clean(user.optString("music", ""));
        movies = clean(user.optString("movies", ""));
        tv = clean(user.optString("tv", ""));
        books = clean(user.optString("books", ""));
        games = clean(user.optString("games", ""));
        quotes = clean(user.optString("quotes", ""));

        List<CustomField> contacts = new ArrayList<>();
        List<CustomField> personal = new ArrayList<>();
        // Entries that are not objects, or lack a non-blank name or text, are skipped. type 1 goes
        // to customPersonal; any other value, including a missing type read as 0, goes to
        // customContacts, in array order. For example {"name":"Site","text":" x ","type":2} adds
        // Site = x to the contacts list.
        JSONArray customFields = user.optJSONArray("custom_fields");
        if (customFields != null) {
            for (int index = 0; index < customFields.length(); index++) {
                JSONObject field = customFields.optJSONObject(index);
                if (field == null) {
                    continue;
                }
                String fieldName = clean(field.optString("name", ""));
                String fieldValue = clean(field.optString("text", ""));
                if (TextUtils.isEmpty(fieldName) || TextUtils.isEmpty(fieldValue)) {
                    continue;
                }
                CustomField entry = new CustomField(fieldName, fieldValue);
                if (field.optInt("type", 0) == 1) {
                    personal.add(entry);
                } else {
                    contacts.add(entry);
                }
            }
        }
        // The wrapped lists are local to this constructor, so nothing else holds a writable
        // reference to them.
        customContacts = Collections.unmodifiableList(contacts);
        customPersonal = Collections.unmodifiableList(personal);

        // Without a counters object every count stays 0.
        JSONObject counters = user.optJSONObject("counters");
        friends = counters == null ? 0 : counters.optInt("friends");
        followers = counters == null ? 0 : counters.optInt("followers");
        photos = counters == null ? 0 : counters.optInt("photos");
        audios = counters == null ? 0 : counters.optInt("audios");
        groups = counters == null ? 0 : counters.optInt("groups");
        gifts = counters == null ? 0 : counters.optInt("gifts");
        online = user.optInt("online") == 1;
        // Accepts either the number 1 or a boolean true; for true, optInt yields 0 and optBoolean
        // supplies the match.
        verified = user.optInt("verified") == 1 || user.optBoolean("verified");
        // Any deactivated value that is not empty, blank or "null" marks the user as deactivated.
        deactivated = !TextUtils.isEmpty(clean(user.optString("deactivated", "")));
        JSONObject lastSeenObject = user.optJSONObject("last_seen");
        lastSeen = lastSeenObject == null ? 0L : lastSeenObject.optLong("time");
    }

    static UserProfile fromJson(JSONObject user, String instanceUrl) {
        return new UserProfile(user, instanceUrl);
    }

    /**
     * Maps null and the text "null" in any letter case to an empty string and trims everything
     * else. optString can hand back "null" for a JSON null, which is why that text is checked.
     */
    private static String clean(String value) {
        if (value == null || "null".equalsIgnoreCase(value)) {
            return "";
        }
        return value.trim();
    }

    /**
     * Package-visible and only delegates to InstanceUrl.resolve with the same argument order.
     */
    static String resolve(String instanceUrl, String value) {
        return InstanceUrl.resolve(instanceUrl, value);
    }

    /**
     * A name and text pair from custom_fields; the constructor builds one only when both are
     * non-empty after trimming.
     */
    static final class CustomField {
        final String name;
        final String value;

        CustomField(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }
}
