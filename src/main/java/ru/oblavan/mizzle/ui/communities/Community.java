/*
 * Builds an immutable community record from an API JSON object and can write it back as JSON.
 * fromJson returns null for a null object. Otherwise the constructor reads each field with a
 * default, trims text and turns a literal "null" into an empty string. It also picks the first
 * non-empty photo size and resolves it against the instance. toJson writes the same keys, with the
 * avatar under photo_max and flags as 1 or 0, so feeding its output back to fromJson picks that
 * avatar first and reads each flag as set.
 */
package ru.oblavan.mizzle.ui.communities;

import android.text.TextUtils;

import org.json.JSONObject;

import ru.oblavan.mizzle.data.api.InstanceUrl;

public final class Community {
    public final long id;
    public final String name;
    public final String screenName;
    public final String avatarUrl;
    public final String description;
    public final String site;
    public final String type;
    public final int members;
    public final int photos;
    public final int topics;
    public final int videos;
    public final int documents;
    public final long startDate;
    public final boolean verified;
    public final boolean member;
    public final boolean admin;
    public final boolean canPost;

    private Community(JSONObject item, String instance) {
        // The id is taken as its absolute value, so -42 and 42 both give 42.
        id = Math.abs(item.optLong("id"));
        name = clean(item.optString("name", ""));
        screenName = clean(item.optString("screen_name", ""));
        // Photo sizes are tried from largest to smallest; if all are empty, an empty string is
        // passed to InstanceUrl.resolve.
        avatarUrl = resolve(instance, firstNotEmpty(item.optString("photo_max", ""),
                item.optString("photo_400_orig", ""), item.optString("photo_200_orig", ""),
                item.optString("photo_200", ""), item.optString("photo_100", "")));
        description = clean(item.optString("description", ""));
        site = clean(item.optString("site", ""));
        // A missing type defaults to "group".
        type = clean(item.optString("type", "group"));
        members = item.optInt("members_count");
        // A missing counters object leaves all four counts at zero.
        JSONObject counters = item.optJSONObject("counters");
        photos = counters == null ? 0 : counters.optInt("photos");
        topics = counters == null ? 0 : counters.optInt("topics");
        videos = counters == null ? 0 : counters.optInt("videos");
        documents = counters == null ? 0 : counters.optInt("docs");
        startDate = item.optLong("start_date");
        // Each flag accepts either the number 1 or the boolean true; optInt falls back to 0 for a
        // boolean value, so optBoolean covers that case.
        verified = item.optInt("verified") == 1 || item.optBoolean("verified");
        member = item.optInt("is_member") == 1 || item.optBoolean("is_member");
        admin = item.optInt("is_admin") == 1 || item.optBoolean("is_admin");
        canPost = item.optInt("can_post") == 1 || item.optBoolean("can_post");
    }

    public static Community fromJson(JSONObject item, String instance) {
        return item == null ? null : new Community(item, instance);
    }

    JSONObject toJson() {
        JSONObject item = new JSONObject();
        try {
            item.put("id", id);
            item.put("name", name);
            item.put("screen_name", screenName);
            item.put("photo_max", avatarUrl);
            item.put("description", description);
            item.put("site", site);
            item.put("type", type);
            item.put("members_count", members);
            JSONObject counters = new JSONObject();
            counters.put("photos", photos); counters.put("topics", topics);
            counters.put("videos", videos); counters.put("docs", documents);
            item.put("counters", counters); item.put("start_date", startDate);
            item.put("verified", verified ? 1 : 0); item.put("is_member", member ? 1 : 0);
            item.put("is_admin", admin ? 1 : 0); item.put("can_post", canPost ? 1 : 0);
        } catch (Exception ignored) {}
        return item;
    }

    private static String firstNotEmpty(String... values) {
        // Emptiness is tested on the cleaned value, but the raw value is returned, so a value with
        // surrounding spaces comes back untrimmed.
        for (String value : values) if (!TextUtils.isEmpty(clean(value))) return value;
        return "";
    }

    private static String clean(String value) {
        return value == null || "null".equalsIgnoreCase(value) ? "" : value.trim();
    }

    private static String resolve(String instance, String value) {
        return InstanceUrl.resolve(instance, value);
    }
}
