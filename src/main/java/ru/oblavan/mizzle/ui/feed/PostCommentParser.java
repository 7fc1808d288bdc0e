/*
 * Turns one page of a comments API response into PostComment objects wrapped in an ApiPage. Author
 * names and photos come from a FeedEntityIndex built from the same response. When the name is
 * missing it falls back to a localized string with the numeric id. Every parsed comment is also
 * stored by id in a map that lasts across calls. A reply can therefore take its parent's author
 * name even when the parent arrived on an earlier page. Passing replace clears that map before a
 * fresh first page.
 */
package ru.oblavan.mizzle.ui.feed;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.oblavan.mizzle.R;
import ru.oblavan.mizzle.data.api.ApiPage;

final class PostCommentParser {
    private final Context context;
    private final String instance;
    private final Map<Long, PostComment> known = new HashMap<>();

    PostCommentParser(Context context, String instance) {
        // Keeps the application context rather than the caller's, so a long-lived parser does not
        // hold onto an Activity.
        this.context = context.getApplicationContext();
        this.instance = instance;
    }

    ApiPage<PostComment> parse(JSONObject response, int offset, boolean replace) {
        if (replace) {
            // A full reload drops earlier pages so reply lookups only see comments from the
            // current list.
            known.clear();
        }
        FeedEntityIndex entities = FeedEntityIndex.from(response, instance);
        List<PostComment> comments = new ArrayList<>();
        JSONArray items = response.optJSONArray("items");
        if (items != null) {
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.optJSONObject(index);
                if (item == null) {
                    continue;
                }
                long authorId = item.optLong("from_id");
                FeedEntityIndex.Entity entity = entities.get(authorId);
                String authorName = entity == null ? "" : entity.name;
                // Used both when the author is absent from the index and when the index has a
                // blank name.
                if (TextUtils.isEmpty(authorName)) {
                    authorName = context.getString(R.string.author_id, authorId);
                }
                // The like count and user flag may be nested in a "likes" object or sit directly
                // on the item; either way a user_likes value of 1 means liked.
                JSONObject likes = item.optJSONObject("likes");
                PostComment comment = new PostComment(
                        item.optLong("id"),
                        authorId,
                        item.optLong("date"),
                        item.optString("text"),
                        authorName,
                        entity == null ? "" : entity.photoUrl,
                        item.optLong("reply_to_comment"),
                        likes == null ? item.optInt("count") : likes.optInt("count"),
                        likes == null
                                ? item.optInt("user_likes") == 1
                                : likes.optInt("user_likes") == 1,
                        FeedAttachmentResolver.resolvePhotos(
                                FeedPhoto.fromAttachments(item.optJSONArray("attachments")),
                                instance));
                comments.add(comment);
                // A comment with an id already seen replaces the earlier entry.
                known.put(comment.getId(), comment);
            }
        }
        // Runs after the whole page is stored, so a reply listed before its parent still finds it.
        for (PostComment comment : comments) {
            PostComment parent = known.get(comment.getReplyToComment());
            if (parent != null) {
                comment.setReplyContext(parent.getAuthorName());
            }
        }
        // The reported count is trusted unless fewer items than already received. For example,
        // count 0 with offset 30 and 12 items gives a total of 42.
        int total = Math.max(response.optInt("count", 0), offset + comments.size());
        return new ApiPage<>(comments, total, "");
    }
}
