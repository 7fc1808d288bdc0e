/*
 * Turns a feed or wall API response into FeedPost objects in response order. An entity index built
 * once from the whole response is bound to each post. Photos of the post and of its repost are
 * resolved against the given instance.
 */
package ru.oblavan.mizzle.ui.feed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class FeedPostParser {
    private FeedPostParser() {
    }

    /**
     * Returns an empty list when items is absent. Entries that are not objects or whose type is
     * not "post" are dropped, and a missing type counts as "post".
     */
    static List<FeedPost> parse(JSONObject response, String instance) {
        FeedEntityIndex entities = FeedEntityIndex.from(response, instance);
        List<FeedPost> items = new ArrayList<>();
        JSONArray jsonItems = response.optJSONArray("items");
        if (jsonItems == null) {
            return items;
        }
        for (int i = 0; i < jsonItems.length(); i++) {
            JSONObject jsonItem = jsonItems.optJSONObject(i);
            if (jsonItem != null && "post".equals(jsonItem.optString("type", "post"))) {
                FeedPost post = FeedPost.fromJson(jsonItem);
                entities.bind(post);
                FeedAttachmentResolver.resolvePhotos(post.getPhotos(), instance);
                FeedRepost repost = post.getRepost();
                if (repost != null) {
                    FeedAttachmentResolver.resolvePhotos(repost.getPhotos(), instance);
                }
                items.add(post);
            }
        }
        return items;
    }
}
