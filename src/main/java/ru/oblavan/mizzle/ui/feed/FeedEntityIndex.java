/*
 * Builds a lookup of post authors from a feed response's "profiles" and "groups" arrays, keyed by
 * signed id: users positive, groups negative. Callers build it once with from, then call bind on
 * each post to copy name, photo URL and verified flag onto the post and onto its repost's source
 * author. An id with no entry leaves that post's author fields unchanged.
 */
package ru.oblavan.mizzle.ui.feed;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.oblavan.mizzle.data.api.InstanceUrl;

final class FeedEntityIndex {
    static final class Entity {
        final long id;
        final String name;
        final String photoUrl;
        final boolean verified;

        Entity(long id, String name, String photoUrl, boolean verified) {
            this.id = id;
            this.name = name;
            this.photoUrl = photoUrl;
            this.verified = verified;
        }
    }

    /**
     * One map holds both kinds; the sign keeps user and group keys apart.
     */
    private final Map<Long, Entity> entities = new HashMap<>();

    /**
     * Either array may be missing: optJSONArray then returns null and the add method returns at
     * once.
     */
    static FeedEntityIndex from(JSONObject response, String instanceDomain) {
        FeedEntityIndex index = new FeedEntityIndex();
        index.addProfiles(response.optJSONArray("profiles"), instanceDomain);
        index.addGroups(response.optJSONArray("groups"), instanceDomain);
        return index;
    }

    Entity get(long signedEntityId) {
        return entities.get(signedEntityId);
    }

    /**
     * The post author and the repost author are looked up separately; an unknown repost author
     * only skips the repost part.
     */
    void bind(FeedPost post) {
        bindPost(post);
        FeedRepost repost = post.getRepost();
        if (repost == null) return;
        Entity source = get(repost.getFromId());
        if (source == null) return;
        repost.setAuthorName(source.name);
        repost.setAuthorPhotoUrl(source.photoUrl);
        repost.setAuthorVerified(source.verified);
    }

    private void bindPost(FeedPost post) {
        Entity entity = get(post.getFromId());
        if (entity == null) return;
        post.setAuthorName(entity.name);
        post.setAuthorPhotoUrl(entity.photoUrl);
        post.setAuthorVerified(entity.verified);
    }

    private void addProfiles(JSONArray profiles, String instanceDomain) {
        if (profiles == null) return;
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject value = profiles.optJSONObject(i);
            if (value == null) continue;
            // Falls back to "user_id" when "id" is absent; a non-positive result skips the entry.
            long id = value.optLong("id", value.optLong("user_id"));
            if (id <= 0) continue;
            // Trimming removes the joining space when the first or last name is missing.
            String name = (value.optString("first_name", "") + " " + value.optString("last_name", "")).trim();
            // A missing photo_50 is passed to the resolver as an empty string.
            entities.put(id, new Entity(id, name, InstanceUrl.resolve(instanceDomain, value.optString("photo_50", "")),
                    booleanValue(value, "verified")));
        }
    }

    private void addGroups(JSONArray groups, String instanceDomain) {
        if (groups == null) return;
        for (int i = 0; i < groups.length(); i++) {
            JSONObject value = groups.optJSONObject(i);
            if (value == null) continue;
            // Taking the absolute value accepts group ids sent with either sign; zero is skipped.
            long id = Math.abs(value.optLong("id"));
            if (id <= 0) continue;
            // Groups are keyed by negative ids, matching post owner ids.
            long signedId = -id;
            entities.put(signedId, new Entity(signedId, value.optString("name", ""),
                    InstanceUrl.resolve(instanceDomain, value.optString("photo_50", "")),
                    booleanValue(value, "verified")));
        }
    }

    /**
     * JSON booleans are used as they are; numbers are true when intValue is non-zero, so 0.5 is
     * false; strings count as true only for "true" in any case or "1". A missing key gives null,
     * String.valueOf turns it into "null", and the result is false.
     */
    static boolean booleanValue(JSONObject value, String key) {
        Object raw = value.opt(key);
        if (raw instanceof Boolean) return (Boolean) raw;
        if (raw instanceof Number) return ((Number) raw).intValue() != 0;
        return "true".equalsIgnoreCase(String.valueOf(raw)) || "1".equals(String.valueOf(raw));
    }
}
