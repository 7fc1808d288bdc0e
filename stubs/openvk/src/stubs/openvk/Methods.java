// A stand-in for an OpenVK instance for local runs and tests, not a real server.
// This file answers the /method/NAME calls of OPENVK-API.md from the in-memory Store.
// Every call runs while the caller holds the Store's lock.
package stubs.openvk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.openvk.Store.Album;
import stubs.openvk.Store.Answer;
import stubs.openvk.Store.Comment;
import stubs.openvk.Store.Group;
import stubs.openvk.Store.Photo;
import stubs.openvk.Store.Poll;
import stubs.openvk.Store.Post;
import stubs.openvk.Store.User;

/**
 * Answers API calls by name: call wraps the decoded query map in Params and switches on the method
 * name to one handler, and any other name throws ApiError with code 3. Handlers read and change
 * the shared Store (posts, comments, likers, poll voters, friend requests and group members) and
 * build replies with obj, which leaves out keys whose value is null, and render, which maps a list
 * to a JSONArray. Most lists are cut by page using the clamped offset and count from Params, while
 * newsfeed instead resumes after a "date_ownerId_postId" cursor in FEED_ORDER. The feed, wall and
 * comment handlers record each author and owner id they render in an Ext, whose putInto appends
 * profiles and groups for ids the Store knows: always for the feed, and for the other two only
 * when extended is set. Failures are thrown as ApiError, and need and bad give code 100 its
 * "missing or invalid" prefix.
 */
final class Methods {
    /** An API error answered as {"error":{"error_code":code,"error_msg":message}}. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Renders one item; org.json's JSONException is a checked exception on Android. */
    private interface Render<T> {
        Object apply(T item) throws JSONException;
    }

    /** The only method that needs no Authorization header. */
    static final String NO_AUTH_METHOD = "ovk.aboutInstance";

    private static final Pattern ID_NAME = Pattern.compile("id(\\d+)");
    private static final Pattern GROUP_NAME = Pattern.compile("(?:club|public|event)(\\d+)");
    /** Newest first; equal dates fall back to owner id, then post id, so the order is total. */
    private static final Comparator<Post> FEED_ORDER = (a, b) -> order(a.date, a.ownerId, a.id, b.date, b.ownerId, b.id);

    private final Store store;
    private final String base;

    Methods(Store store, String baseUrl) {
        this.store = store;
        this.base = baseUrl;
    }

    /** Returns a JSONObject, a JSONArray or a Number, to be wrapped as {"response": ...}. */
    Object call(String method, Map<String, String> params, long me) throws JSONException {
        Params p = new Params(params);
        switch (method) {
            case "newsfeed.get": return newsfeed(p, me, false);
            case "newsfeed.getGlobal": return newsfeed(p, me, true);
            case "wall.get": return wallGet(p, me);
            case "wall.getComments": return getComments(p, me, false);
            case "photos.getComments": return getComments(p, me, true);
            case "wall.createComment": return obj("comment_id", createComment(p, me, false));
            case "photos.createComment": return createComment(p, me, true);
            case "likes.add": return like(p, me, true);
            case "likes.delete": return like(p, me, false);
            case "likes.isLiked": return isLiked(p, me);
            case "polls.addVote": return addVote(p, me);
            case "polls.getById": return pollJson(poll(p.req("poll_id")), me);
            case "photos.getById": return photosGetById(p, me);
            case "photos.getAlbums": return getAlbums(p, me);
            case "photos.get": return photosGet(p, me);
            case "users.get": return usersGet(p, me);
            case "users.search": return usersSearch(p, me);
            case "friends.get": return friendsGet(p, me);
            case "friends.getRequests": return friendsGetRequests(p, me);
            case "friends.add": return friendsAdd(p, me);
            case "groups.get": return groupsGet(p, me);
            case "groups.getById": return groupsGetById(p, me);
            case "groups.join": return membership(p, me, true);
            case "groups.leave": return membership(p, me, false);
            case "groups.search": return groupsSearch(p, me);
            case "utils.resolveScreenName": return resolveScreenName(p);
            case NO_AUTH_METHOD: return aboutInstance();
            default: throw new ApiError(3, "Unknown method passed");
        }
    }

    // ---- newsfeed and walls ----

    private JSONObject newsfeed(Params p, long me, boolean global) throws JSONException {
        Set<Long> owners = new HashSet<>(store.friendsOf(me));
        owners.add(me);
        store.groups.values().stream().filter(g -> g.members.contains(me)).forEach(g -> owners.add(-g.id));
        List<Post> all = filter(store.posts.values(), post -> global || owners.contains(post.ownerId));
        all.sort(FEED_ORDER);
        int start = 0;
        String from = p.string("start_from", "").trim();
        if (!from.isEmpty()) {
            long[] key = parseCursor(from);
            while (start < all.size() && order(all.get(start).date, all.get(start).ownerId, all.get(start).id,
                key[0], key[1], key[2]) <= 0) {
                start++;
            }
        }
        int end = Math.min(all.size(), start + p.count(50, 100));
        Ext ext = new Ext(me);
        JSONObject out = obj("items", render(all.subList(start, end), post ->
            postJson(post, me, false, ext).put("type", "post").put("source_id", post.ownerId).put("post_id", post.id)));
        Post last = end > start ? all.get(end - 1) : null;
        out.put("next_from", end < all.size() && last != null ? last.date + "_" + last.ownerId + "_" + last.id : "");
        return ext.putInto(out);
    }

    /** next_from is "date_ownerId_postId" of the last post given; start_from resumes after it. */
    private static long[] parseCursor(String cursor) {
        String[] parts = cursor.split("_");
        try {
            if (parts.length == 3) {
                return new long[] {Long.parseLong(parts[0]), Long.parseLong(parts[1]), Long.parseLong(parts[2])};
            }
        } catch (NumberFormatException ignored) {
            // answered below
        }
        throw bad("start_from is invalid");
    }

    private static int order(long date1, long owner1, long id1, long date2, long owner2, long id2) {
        if (date1 != date2) {
            return Long.compare(date2, date1);
        }
        return owner1 != owner2 ? Long.compare(owner2, owner1) : Long.compare(id2, id1);
    }

    private JSONObject wallGet(Params p, long me) throws JSONException {
        long owner = p.number("owner_id", me);
        checkOwner(owner);
        String filter = p.string("filter", "all");
        List<Post> list = filter(store.posts.values(), post -> post.ownerId == owner
            && ("owner".equals(filter) ? post.fromId == owner : "others".equals(filter) ? post.fromId != owner
            : "all".equals(filter) || filter.isEmpty()));
        list.sort((a, b) -> a.pinned != b.pinned ? (a.pinned ? -1 : 1) : FEED_ORDER.compare(a, b));
        Ext ext = new Ext(me);
        JSONObject out = obj("count", list.size(),
            "items", render(page(list, p.offset(), p.count(20, 100)), post -> postJson(post, me, true, ext)));
        return p.flag("extended") ? ext.putInto(out) : out;
    }

    private JSONObject postJson(Post post, long me, boolean onWall, Ext ext) throws JSONException {
        long reposts = store.posts.values().stream().filter(o -> o.copyOwner == post.ownerId && o.copyId == post.id).count();
        JSONObject o = postBody(post, me, ext).put("comments", obj("count", post.comments.size(), "can_post", 1))
            .put("likes", likesJson(store.likers("post", post.ownerId, post.id), me))
            .put("reposts", obj("count", reposts, "user_reposted", 0));
        if (onWall && post.pinned) {
            o.put("is_pinned", 1);
        }
        JSONArray history = new JSONArray();
        Post original = store.post(post.copyOwner, post.copyId);
        for (int depth = 0; original != null && depth < 10; depth++) {
            history.put(postBody(original, me, ext));
            original = store.post(original.copyOwner, original.copyId);
        }
        return history.length() > 0 ? o.put("copy_history", history) : o;
    }

    /** The fields shared by a post and its copy_history entries. */
    private JSONObject postBody(Post post, long me, Ext ext) throws JSONException {
        ext.add(post.ownerId);
        ext.add(post.fromId);
        JSONArray attachments = photoAttachments(post.photos, me);
        if (post.pollId != 0) {
            attachments.put(obj("type", "poll", "poll", pollJson(store.polls.get(post.pollId), me)));
        }
        return obj("id", post.id, "owner_id", post.ownerId, "from_id", post.fromId, "date", post.date,
            "post_type", "post", "text", post.text, "attachments", attachments,
            "post_source", post.source != null ? post.source : obj("type", "vk"),
            "geo", post.geo, "copyright", post.copyright);
    }

    private JSONArray photoAttachments(List<Long> photoIds, long me) throws JSONException {
        // Photos attached to posts and comments carry no user_likes: the viewer asks likes.isLiked.
        return render(photoIds, id -> {
            JSONObject photo = photoJson(store.photos.get(id), me);
            photo.getJSONObject("likes").remove("user_likes");
            return obj("type", "photo", "photo", photo);
        });
    }

    private JSONObject likesJson(Set<Long> likers, long me) throws JSONException {
        return obj("count", likers.size(), "user_likes", likers.contains(me) ? 1 : 0, "can_like", 1, "can_publish", 1);
    }

    // ---- comments ----

    private JSONObject getComments(Params p, long me, boolean onPhoto) throws JSONException {
        long owner = p.req("owner_id");
        List<Long> ids = onPhoto ? photo(owner, p.req("photo_id")).comments : post(owner, p.req("post_id")).comments;
        List<Comment> list = ids.stream().map(store.comments::get)
            .sorted(Comparator.comparingLong((Comment c) -> c.date).thenComparingLong(c -> c.id))
            .collect(Collectors.toList());
        if ("desc".equals(p.string("sort", "asc"))) {
            Collections.reverse(list);
        }
        Ext ext = new Ext(me);
        JSONArray items = render(page(list, p.offset(), p.count(onPhoto ? 20 : 10, 100)), c -> {
            ext.add(c.fromId);
            JSONObject o = obj("id", c.id, "from_id", c.fromId, "date", c.date, "text", c.text,
                "owner_id", c.ownerId, c.onPhoto ? "pid" : "post_id", c.parentId, "parents_stack", new JSONArray(),
                "likes", likesJson(store.likers("comment", c.ownerId, c.id), me),
                "attachments", photoAttachments(c.photos, me));
            return c.replyTo > 0
                ? o.put("reply_to_comment", c.replyTo).put("reply_to_user", store.comments.get(c.replyTo).fromId) : o;
        });
        JSONObject out = obj("count", list.size(), "current_level_count", list.size(), "can_post", 1,
            "show_reply_button", 1, "items", items);
        return p.flag("extended") ? ext.putInto(out) : out;
    }

    private long createComment(Params p, long me, boolean onPhoto) {
        Comment c = new Comment();
        c.onPhoto = onPhoto;
        c.ownerId = p.req("owner_id");
        c.parentId = onPhoto ? photo(c.ownerId, p.req("photo_id")).id : post(c.ownerId, p.req("post_id")).id;
        c.text = p.string("message", "");
        if (c.text.trim().isEmpty()) {
            throw bad("message is empty");
        }
        c.replyTo = Math.max(0, p.number("reply_to_comment", 0));
        Comment parent = store.comments.get(c.replyTo);
        if (c.replyTo > 0 && (parent == null || parent.onPhoto != onPhoto || parent.ownerId != c.ownerId
            || parent.parentId != c.parentId)) {
            throw bad("reply_to_comment is invalid");
        }
        c.fromId = me;
        c.date = System.currentTimeMillis() / 1000L;
        return store.addComment(c);
    }

    // ---- likes and polls ----

    private JSONObject like(Params p, long me, boolean add) throws JSONException {
        Set<Long> likers = store.likersForWrite(likeTarget(p), p.req("owner_id"), p.req("item_id"));
        if (add) {
            likers.add(me);
        } else {
            likers.remove(me);
        }
        return obj("likes", likers.size());
    }

    private JSONObject isLiked(Params p, long me) throws JSONException {
        long user = p.number("user_id", me);
        need(store.users.get(user), 113, "Invalid user id");
        return obj("liked", store.likers(likeTarget(p), p.req("owner_id"), p.req("item_id")).contains(user) ? 1 : 0,
            "copied", 0);
    }

    /** Checks that the liked object exists and returns its type: post, photo or comment. */
    private String likeTarget(Params p) {
        String type = p.string("type", "");
        long owner = p.req("owner_id");
        long item = p.req("item_id");
        if (type.equals("post") || type.equals("photo")) {
            Object unused = type.equals("post") ? post(owner, item) : photo(owner, item);
            return type;
        }
        if (!type.equals("comment") && !type.equals("post_comment") && !type.equals("photo_comment")) {
            throw bad("type is invalid");
        }
        Comment c = store.comments.get(item);
        need(c != null && c.ownerId == owner ? c : null, 100, "comment not found");
        return "comment";
    }

    private Poll poll(long id) {
        return need(store.polls.get(id), 100, "poll not found");
    }

    private Object addVote(Params p, long me) {
        Poll poll = poll(p.req("poll_id"));
        List<String> raw = p.has("answer_ids") ? p.list("answer_ids") : p.list("answer_id");
        if (raw.isEmpty()) {
            throw bad("answer_ids is undefined");
        }
        if (poll.closed) {
            throw new ApiError(250, "Access to poll denied: the poll is closed");
        }
        if (poll.answers.stream().anyMatch(a -> a.voters.contains(me))) {
            throw new ApiError(250, "Access to poll denied: you have already voted");
        }
        Set<Answer> chosen = new LinkedHashSet<>();
        for (String value : raw) {
            chosen.add(need(poll.answers.stream().filter(a -> String.valueOf(a.id).equals(value)).findFirst()
                .orElse(null), 100, "answer " + value + " is not in poll " + poll.id));
        }
        if (!poll.multiple && chosen.size() > 1) {
            throw bad("this poll takes one answer");
        }
        chosen.forEach(a -> a.voters.add(me));
        return 1;
    }

    private JSONObject pollJson(Poll poll, long me) throws JSONException {
        Set<Long> voters = new HashSet<>();
        poll.answers.forEach(a -> voters.addAll(a.voters));
        int total = voters.size();
        JSONArray answers = render(poll.answers, a -> obj("id", a.id, "text", a.text, "votes", a.voters.size(),
            "rate", total == 0 ? 0 : Math.round(a.voters.size() * 10000.0 / total) / 100.0));
        JSONArray mine = render(filter(poll.answers, a -> a.voters.contains(me)), a -> a.id);
        return obj("id", poll.id, "owner_id", poll.ownerId, "author_id", poll.ownerId, "created", poll.created,
            "question", poll.question, "votes", total, "answers", answers, "answer_ids", mine,
            "anonymous", poll.anonymous, "multiple", poll.multiple, "closed", poll.closed, "end_date", 0,
            "is_board", false, "can_edit", false, "can_report", false, "can_share", true,
            "can_vote", mine.length() == 0 && !poll.closed, "disable_unvote", true);
    }

    // ---- photos ----

    private Photo photo(long owner, long id) {
        Photo photo = store.photos.get(id);
        return need(photo != null && photo.ownerId == owner ? photo : null, 100, "photo not found");
    }

    private JSONObject photoJson(Photo ph, long me) throws JSONException {
        JSONArray sizes = render(List.of(Images.photoSizes(ph.width, ph.height)), d -> obj(
            "type", d[0] <= 130 ? "s" : d[0] <= 320 ? "m" : d[0] <= 604 ? "x" : "y",
            "url", base + "/img/p" + ph.id + "_" + d[0] + "x" + d[1] + ".png", "width", d[0], "height", d[1]));
        // The original is an https URL on the same host and port; the stand-in itself serves only http.
        String original = "https" + base.substring("http".length()) + "/img/p" + ph.id + "_orig.png";
        return obj("id", ph.id, "album_id", ph.albumId, "owner_id", ph.ownerId, "user_id", ph.userId,
            "text", ph.text, "date", ph.date, "width", ph.width, "height", ph.height, "sizes", sizes,
            "orig_photo", obj("type", "base", "url", original, "width", ph.width, "height", ph.height),
            "likes", likesJson(store.likers("photo", ph.ownerId, ph.id), me),
            "comments", obj("count", ph.comments.size()), "reposts", obj("count", 0), "tags", obj("count", 0),
            "can_comment", 1, "has_tags", false);
    }

    private String avatar(char kind, long id, int side) {
        return base + "/img/" + kind + id + "_" + side + ".png";
    }

    private JSONArray photosGetById(Params p, long me) throws JSONException {
        if (!p.has("photos")) {
            throw bad("photos is undefined");
        }
        List<Photo> found = new ArrayList<>();
        for (String ref : p.list("photos")) {
            String[] parts = ref.split("_");
            if (parts.length >= 2 && parts[0].matches("-?\\d+") && parts[1].matches("\\d+")) {
                Photo ph = store.photos.get(Long.parseLong(parts[1]));
                if (ph != null && ph.ownerId == Long.parseLong(parts[0])) {
                    found.add(ph);
                }
            }
        }
        return render(found, ph -> photoJson(ph, me));
    }

    private JSONObject getAlbums(Params p, long me) throws JSONException {
        long owner = p.number("owner_id", me);
        checkOwner(owner);
        List<String> wanted = p.list("album_ids");
        List<Album> list = filter(store.albums.values(),
            a -> a.ownerId == owner && (wanted.isEmpty() || wanted.contains(String.valueOf(a.id))));
        return obj("count", list.size(), "items", render(page(list, p.offset(), p.count(1000, 1000)), a -> {
            Photo cover = a.photos.isEmpty() ? null : store.photos.get(a.photos.get(0));
            long updated = a.photos.stream().mapToLong(id -> store.photos.get(id).date).max().orElse(a.created);
            JSONObject o = obj("id", a.id, "owner_id", a.ownerId, "title", a.title, "description", a.description,
                "size", a.photos.size(), "created", a.created, "updated", updated,
                "can_upload", owner == me ? 1 : 0, "thumb_id", cover == null ? 0 : cover.id, "thumb_src", "");
            if (cover != null) {
                JSONArray sizes = photoJson(cover, me).getJSONArray("sizes");
                o.put("thumb_src", sizes.getJSONObject(0).getString("url"));
                if (p.flag("photo_sizes") || p.flag("need_covers")) {
                    o.put("sizes", sizes);
                }
            }
            return o;
        }));
    }

    private JSONObject photosGet(Params p, long me) throws JSONException {
        long owner = p.number("owner_id", me);
        checkOwner(owner);
        String albumId = p.string("album_id", "").trim();
        List<Photo> list = new ArrayList<>();
        if (albumId.isEmpty()) {
            list = filter(store.photos.values(), ph -> ph.ownerId == owner);
        } else if (albumId.matches("\\d+")) {
            Album album = store.albums.get(Long.parseLong(albumId));
            for (long id : need(album != null && album.ownerId == owner ? album : null, 100, "album not found").photos) {
                list.add(store.photos.get(id));
            }
        }
        // System albums (wall, profile, saved or negative ids) are empty on the stand-in.
        if (p.flag("rev")) {
            Collections.reverse(list);
        }
        return obj("count", list.size(), "items", render(page(list, p.offset(), p.count(50, 1000)), ph -> photoJson(ph, me)));
    }

    // ---- users and friends ----

    private User user(String ref) {
        Matcher m = ID_NAME.matcher(ref);
        if (ref.matches("\\d+") || m.matches()) {
            return store.users.get(Long.parseLong(m.matches() ? m.group(1) : ref));
        }
        return store.userByScreenName(ref);
    }

    private JSONObject listUser(User u) throws JSONException {
        JSONObject o = obj("id", u.id, "first_name", u.first, "last_name", u.last, "screen_name", u.screen,
            "photo_50", avatar('u', u.id, 50), "photo_100", avatar('u', u.id, 100),
            "photo_200", avatar('u', u.id, 200), "photo_200_orig", avatar('u', u.id, 200),
            "photo_400_orig", avatar('u', u.id, 400), "photo_max", avatar('u', u.id, 200),
            "photo_max_orig", avatar('u', u.id, 400), "online", u.online && u.deactivated == null ? 1 : 0,
            "last_seen", obj("time", u.lastSeen, "platform", 7), "status", u.extra.optString("status", ""),
            "verified", u.verified ? 1 : 0, "sex", u.extra.optInt("sex", 0));
        // Active users carry no deactivated key at all.
        return u.deactivated != null ? o.put("deactivated", u.deactivated) : o;
    }

    private JSONObject fullUser(User u, long me) throws JSONException {
        JSONObject o = listUser(u).put("friend_status", store.friendStatus(me, u.id))
            .put("is_friend", store.friendStatus(me, u.id) == 3 ? 1 : 0);
        if (u.deactivated != null) {
            return o;
        }
        for (java.util.Iterator<String> it = u.extra.keys(); it.hasNext();) {
            String key = it.next();
            o.put(key, u.extra.get(key));
        }
        JSONObject seeded = u.extra.optJSONObject("counters");
        JSONObject counters = new JSONObject(seeded == null ? "{}" : seeded.toString());
        for (String key : new String[] {"audios", "videos", "gifts", "notes"}) {
            counters.put(key, counters.optInt(key, 0));
        }
        return o.put("counters", counters.put("friends", store.friendsOf(u.id).size())
            .put("followers", store.incoming(u.id).size()).put("subscriptions", store.outgoing(u.id).size())
            .put("photos", countPhotos(u.id)).put("albums", countAlbums(u.id))
            .put("groups", store.groups.values().stream().filter(g -> g.members.contains(u.id)).count()));
    }

    private JSONArray usersGet(Params p, long me) throws JSONException {
        List<User> found = new ArrayList<>();
        for (String ref : p.has("user_ids") ? p.list("user_ids") : List.of(String.valueOf(me))) {
            if (user(ref) != null) {
                found.add(user(ref));
            }
        }
        if (found.isEmpty()) {
            throw new ApiError(113, "Invalid user id");
        }
        return render(found, u -> fullUser(u, me));
    }

    private JSONObject usersSearch(Params p, long me) throws JSONException {
        String[] words = p.string("q", "").trim().toLowerCase(Locale.ROOT).split("\\s+");
        // Every word of q must start one of the user's name words or the screen name.
        List<User> list = filter(store.users.values(), u -> {
            List<String> tokens = List.of((u.first + " " + u.last + " " + u.screen).toLowerCase(Locale.ROOT).split("\\s+"));
            return List.of(words).stream().allMatch(w -> tokens.stream().anyMatch(t -> t.startsWith(w)));
        });
        return obj("count", list.size(), "items", render(page(list, p.offset(), p.count(20, 1000)),
            u -> listUser(u).put("friend_status", store.friendStatus(me, u.id))));
    }

    private JSONObject friendsGet(Params p, long me) throws JSONException {
        long userId = p.number("user_id", me);
        need(store.users.get(userId), 113, "Invalid user id");
        List<User> list = store.friendsOf(userId).stream().map(store.users::get).collect(Collectors.toList());
        if ("name".equals(p.string("order", ""))) {
            list.sort(Comparator.comparing((User u) -> u.first + " " + u.last).thenComparingLong(u -> u.id));
        }
        return userPage(list, p, p.count(5000, 5000), p.has("fields"));
    }

    private JSONObject friendsGetRequests(Params p, long me) throws JSONException {
        Collection<Long> ids = p.flag("out") ? store.outgoing(me) : store.incoming(me);
        return userPage(ids.stream().map(store.users::get).collect(Collectors.toList()), p, p.count(100, 1000),
            p.flag("extended"));
    }

    /** One page at a plain item offset (offset = items to skip): objects when asked for, else bare ids. */
    private JSONObject userPage(List<User> list, Params p, int count, boolean objects) throws JSONException {
        return obj("count", list.size(), "items", render(page(list, p.offset(), count),
            u -> objects ? listUser(u).put("user_id", u.id) : (Object) u.id));
    }

    private Object friendsAdd(Params p, long me) {
        long other = p.req("user_id");
        User u = store.users.get(other);
        if (u == null || u.deactivated != null) {
            throw new ApiError(177, "Cannot add this user to friends as user not found");
        }
        if (other == me) {
            throw new ApiError(174, "Cannot add user himself as friend");
        }
        switch (store.friendStatus(me, other)) {
            case 3: throw new ApiError(242, "This user is already your friend");
            case 1: store.makeFriends(me, other); return 2;
            case 2: return 4;
            default: store.addRequest(me, other); return 1;
        }
    }

    // ---- communities ----

    private Group group(String ref) {
        String r = ref.startsWith("-") ? ref.substring(1) : ref;
        Matcher m = GROUP_NAME.matcher(r);
        if (r.matches("\\d+") || m.matches()) {
            return store.groups.get(Long.parseLong(m.matches() ? m.group(1) : r));
        }
        return store.groupByScreenName(r);
    }

    private JSONObject groupJson(Group g, long me, boolean full) throws JSONException {
        boolean member = g.members.contains(me);
        boolean admin = g.admins.contains(me);
        JSONObject o = obj("id", g.id, "name", g.name, "screen_name", g.screen, "type", g.type, "is_closed", 0,
            "photo_50", avatar('g', g.id, 50), "photo_100", avatar('g', g.id, 100),
            "photo_200", avatar('g', g.id, 200), "verified", g.verified ? 1 : 0,
            "is_member", member ? 1 : 0, "is_admin", admin ? 1 : 0, "members_count", g.members.size());
        if (!full) {
            return o;
        }
        JSONObject counters = new JSONObject(g.counters.toString());
        for (String key : new String[] {"topics", "videos", "docs", "audios"}) {
            counters.put(key, counters.optInt(key, 0));
        }
        o.put("photo_200_orig", avatar('g', g.id, 200)).put("photo_400_orig", avatar('g', g.id, 400))
            .put("photo_max", avatar('g', g.id, 400)).put("photo_max_orig", avatar('g', g.id, 400))
            .put("description", g.description).put("site", g.site).put("contacts", g.contacts)
            .put("counters", counters.put("photos", countPhotos(-g.id)).put("albums", countAlbums(-g.id)))
            .put("admin_level", admin ? 3 : 0).put("can_post", admin || (member && !"page".equals(g.type)) ? 1 : 0);
        return g.startDate != 0 ? o.put("start_date", g.startDate) : o;
    }

    private JSONObject groupsGet(Params p, long me) throws JSONException {
        long userId = p.number("user_id", me);
        need(store.users.get(userId), 113, "Invalid user id");
        List<String> filters = p.list("filter");
        // "groups" answers every community the user is in, pages and events too: the client sorts
        // them into its tabs by type. "admin" (or editor, moder) answers those the user administers.
        List<Group> list = filter(store.groups.values(), g -> {
            boolean member = g.members.contains(userId);
            boolean keep = filters.isEmpty() && member;
            for (String f : filters) {
                keep |= "groups".equals(f) ? member
                    : "admin".equals(f) || "editor".equals(f) || "moder".equals(f) ? g.admins.contains(userId)
                    : "publics".equals(f) ? member && "page".equals(g.type)
                    : "events".equals(f) && member && "event".equals(g.type);
            }
            return keep;
        });
        return obj("count", list.size(), "items", render(page(list, p.offset(), p.count(1000, 1000)),
            g -> p.flag("extended") ? groupJson(g, me, true) : (Object) g.id));
    }

    private JSONArray groupsGetById(Params p, long me) throws JSONException {
        List<String> refs = new ArrayList<>(p.list("group_ids"));
        refs.addAll(p.list("group_id"));
        List<Group> found = refs.stream().map(this::group).filter(g -> g != null).collect(Collectors.toList());
        if (found.isEmpty()) {
            throw bad("group_id is invalid");
        }
        return render(found, g -> groupJson(g, me, true));
    }

    private Object membership(Params p, long me, boolean join) {
        Group g = need(group(String.valueOf(p.req("group_id"))), 100, "group_id is invalid");
        if (join) {
            g.members.add(me);
        } else {
            g.members.remove(me);
        }
        return 1;
    }

    private JSONObject groupsSearch(Params p, long me) throws JSONException {
        String q = p.string("q", "").trim().toLowerCase(Locale.ROOT);
        List<Group> list = filter(store.groups.values(),
            g -> g.name.toLowerCase(Locale.ROOT).contains(q) || g.screen.toLowerCase(Locale.ROOT).contains(q));
        return obj("count", list.size(), "items", render(page(list, p.offset(), p.count(20, 1000)),
            g -> groupJson(g, me, false)));
    }

    /** {object_id, type}; an unknown name is error 104, after which the client tries users.search and groups.search. */
    private JSONObject resolveScreenName(Params p) throws JSONException {
        String name = p.string("screen_name", "").trim();
        if (name.isEmpty()) {
            throw bad("screen_name is undefined");
        }
        Matcher m = ID_NAME.matcher(name);
        User u = store.userByScreenName(name);
        u = u == null && m.matches() ? store.users.get(Long.parseLong(m.group(1))) : u;
        if (u != null) {
            return obj("object_id", u.id, "type", "user");
        }
        m = GROUP_NAME.matcher(name);
        Group g = store.groupByScreenName(name);
        g = need(g == null && m.matches() ? store.groups.get(Long.parseLong(m.group(1))) : g, 104, "Not found");
        return obj("object_id", g.id, "type", "page".equals(g.type) ? "page" : "group");
    }

    private JSONObject aboutInstance() throws JSONException {
        return obj("name", "OpenVK stand-in", "statistics", obj("users_count", store.users.size(),
            "online_users_count", store.users.values().stream().filter(u -> u.online && u.deactivated == null).count(),
            "active_users_count", store.users.values().stream().filter(u -> u.deactivated == null).count(),
            "groups_count", store.groups.size(), "wall_posts_count", store.posts.size()),
            "administrators", obj("count", 0, "items", new JSONArray()));
    }

    // ---- helpers ----

    private Post post(long owner, long id) {
        return need(store.post(owner, id), 100, "post not found");
    }

    private void checkOwner(long owner) {
        if (owner < 0) {
            need(store.groups.get(-owner), 100, "owner_id is invalid");
        } else if (need(store.users.get(owner), 100, "owner_id is invalid").deactivated != null) {
            throw new ApiError(18, "User was deleted or banned");
        }
    }

    private int countPhotos(long owner) {
        return filter(store.photos.values(), ph -> ph.ownerId == owner).size();
    }

    private int countAlbums(long owner) {
        return filter(store.albums.values(), a -> a.ownerId == owner).size();
    }

    static ApiError bad(String what) {
        return new ApiError(100, "One of the parameters specified was missing or invalid: " + what);
    }

    /** Returns value, or throws the error: code 100 messages get the usual "missing or invalid" prefix. */
    private static <T> T need(T value, int code, String message) {
        if (value == null) {
            throw code == 100 ? bad(message) : new ApiError(code, message);
        }
        return value;
    }

    private static <T> List<T> filter(Collection<T> items, Predicate<T> keep) {
        return items.stream().filter(keep).collect(Collectors.toCollection(ArrayList::new));
    }

    private static <T> List<T> page(List<T> list, int offset, int count) {
        int from = Math.min(offset, list.size());
        return list.subList(from, Math.min(list.size(), from + count));
    }

    private static <T> JSONArray render(List<T> items, Render<T> renderer) throws JSONException {
        JSONArray out = new JSONArray();
        for (T item : items) {
            out.put(renderer.apply(item));
        }
        return out;
    }

    /** Builds an object from key, value pairs; a null value leaves the key out. */
    static JSONObject obj(Object... keysAndValues) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                o.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        return o;
    }

    /** Collects every author and owner met while rendering, for profiles[] and groups[]. */
    private final class Ext {
        private final long me;
        private final Set<Long> ids = new LinkedHashSet<>();

        Ext(long me) {
            this.me = me;
        }

        void add(long id) {
            ids.add(id);
        }

        JSONObject putInto(JSONObject out) throws JSONException {
            List<Long> users = filter(ids, id -> id > 0 && store.users.containsKey(id));
            List<Long> groups = filter(ids, id -> id < 0 && store.groups.containsKey(-id));
            return out.put("profiles", render(users, id -> listUser(store.users.get(id))))
                .put("groups", render(groups, id -> groupJson(store.groups.get(-id), me, false)));
        }
    }

    /** Query parameters, already percent-decoded. */
    private static final class Params {
        private final Map<String, String> values;

        Params(Map<String, String> values) {
            this.values = values;
        }

        String string(String key, String def) {
            return values.getOrDefault(key, def);
        }

        boolean has(String key) {
            return !string(key, "").trim().isEmpty();
        }

        boolean flag(String key) {
            String v = string(key, "").trim();
            return "1".equals(v) || "true".equalsIgnoreCase(v);
        }

        long number(String key, long def) {
            String v = string(key, "").trim();
            try {
                return v.isEmpty() ? def : Long.parseLong(v);
            } catch (NumberFormatException e) {
                throw bad(key + " not integer");
            }
        }

        long req(String key) {
            if (!has(key)) {
                throw bad(key + " is undefined");
            }
            return number(key, 0);
        }

        int offset() {
            return (int) Math.max(0, Math.min(Integer.MAX_VALUE, number("offset", 0)));
        }

        int count(int def, int max) {
            return (int) Math.max(0, Math.min(max, number("count", def)));
        }

        /** A comma list, split only after percent-decoding, so "3%2C7" gives 3 and 7. */
        List<String> list(String key) {
            return filter(List.of(string(key, "").split(",")), v -> !v.trim().isEmpty()).stream().map(String::trim)
                .collect(Collectors.toList());
        }
    }
}
