// A stand-in for an OpenVK instance for local runs and tests, not a real server.
// This file holds its whole state in memory, loaded from seed.json and changed by write calls.
// Callers synchronise on the Store instance.
package stubs.openvk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Store {
    static final class Account {
        long userId;
        String login, password, code;
    }

    static final class User {
        long id, lastSeen;
        String first, last, screen, deactivated;
        boolean online, verified;
        /** Profile fields copied into users.get answers as they are (city, about, contacts ...). */
        JSONObject extra = new JSONObject();
    }

    static final class Group {
        long id, startDate;
        String name, screen, type, description, site;
        boolean verified;
        JSONObject counters = new JSONObject();
        JSONArray contacts = new JSONArray();
        final LinkedHashSet<Long> members = new LinkedHashSet<>();
        final Set<Long> admins = new HashSet<>();
    }

    static final class Post {
        long ownerId, id, fromId, date, pollId, copyOwner, copyId;
        String text = "";
        boolean pinned;
        JSONObject geo, copyright, source;
        final List<Long> photos = new ArrayList<>(), comments = new ArrayList<>();
    }

    static final class Photo {
        long id, ownerId, albumId, userId, date;
        int width, height;
        String text = "";
        final List<Long> comments = new ArrayList<>();
    }

    static final class Album {
        long id, ownerId, created;
        String title, description;
        final List<Long> photos = new ArrayList<>();
    }

    static final class Comment {
        /** ownerId and parentId name the post or photo the comment is on. */
        long id, ownerId, parentId, fromId, date, replyTo;
        boolean onPhoto;
        String text = "";
        final List<Long> photos = new ArrayList<>();
    }

    static final class Poll {
        long id, ownerId, created;
        String question;
        boolean multiple, closed, anonymous;
        final List<Answer> answers = new ArrayList<>();
    }

    static final class Answer {
        long id;
        String text;
        final LinkedHashSet<Long> voters = new LinkedHashSet<>();
    }

    private static final Set<String> USER_KEYS = Set.of(
        "id", "first_name", "last_name", "screen_name", "online", "verified", "deactivated", "last_seen_min");
    private static final String[] BULK_FIRST_NAMES = {
        "Adam", "Bella", "Cyril", "Daria", "Egor", "Faina", "Gleb", "Hanna", "Ilya", "Julia", "Kirill", "Lada",
        "Mark", "Nina", "Oleg", "Polina", "Ruslan", "Sofia", "Taras", "Ulyana", "Vadim", "Wanda", "Xenia",
        "Yuri", "Zlata", "Артём", "Вера", "Борис", "Елена"};

    final long now;
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Long> tokens = new HashMap<>();
    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<Long, Group> groups = new LinkedHashMap<>();
    final Map<String, Post> posts = new LinkedHashMap<>();
    final Map<Long, Photo> photos = new LinkedHashMap<>();
    final Map<Long, Album> albums = new LinkedHashMap<>();
    final Map<Long, Comment> comments = new HashMap<>();
    final Map<Long, Poll> polls = new HashMap<>();
    /** Friends in the order the friendships were made. */
    final Map<Long, LinkedHashSet<Long>> friends = new HashMap<>();
    /** Pending requests: receiver id -> senders, oldest first. */
    final Map<Long, LinkedHashSet<Long>> requestsTo = new HashMap<>();
    /** "type:owner:item" -> ids of the users who like it. */
    final Map<String, LinkedHashSet<Long>> likes = new HashMap<>();
    private long nextCommentId = 1;

    Store(JSONObject seed, long now) throws JSONException {
        this.now = now;
        load(seed);
    }

    // ---- relations ----

    Set<Long> friendsOf(long userId) {
        LinkedHashSet<Long> set = friends.get(userId);
        return set == null ? Collections.emptySet() : set;
    }

    Set<Long> incoming(long userId) {
        LinkedHashSet<Long> set = requestsTo.get(userId);
        return set == null ? Collections.emptySet() : set;
    }

    List<Long> outgoing(long userId) {
        List<Long> out = new ArrayList<>();
        for (Map.Entry<Long, LinkedHashSet<Long>> e : requestsTo.entrySet()) {
            if (e.getValue().contains(userId)) {
                out.add(e.getKey());
            }
        }
        Collections.sort(out);
        return out;
    }

    boolean hasRequest(long from, long to) {
        return incoming(to).contains(from);
    }

    void addRequest(long from, long to) {
        requestsTo.computeIfAbsent(to, k -> new LinkedHashSet<>()).add(from);
    }

    void makeFriends(long a, long b) {
        incoming(a).remove(b);
        incoming(b).remove(a);
        friends.computeIfAbsent(a, k -> new LinkedHashSet<>()).add(b);
        friends.computeIfAbsent(b, k -> new LinkedHashSet<>()).add(a);
    }

    /** The client's mapping: 0 none, 1 an incoming request from them, 2 my outgoing request, 3 friends. */
    int friendStatus(long me, long other) {
        if (friendsOf(me).contains(other)) {
            return 3;
        }
        if (hasRequest(other, me)) {
            return 1;
        }
        return hasRequest(me, other) ? 2 : 0;
    }

    Set<Long> likers(String type, long owner, long item) {
        Set<Long> set = likes.get(type + ":" + owner + ":" + item);
        return set == null ? Collections.emptySet() : set;
    }

    Set<Long> likersForWrite(String type, long owner, long item) {
        return likes.computeIfAbsent(type + ":" + owner + ":" + item, k -> new LinkedHashSet<>());
    }

    Post post(long ownerId, long id) {
        return posts.get(ownerId + "_" + id);
    }

    long addComment(Comment c) {
        c.id = nextCommentId++;
        comments.put(c.id, c);
        if (c.onPhoto) {
            photos.get(c.parentId).comments.add(c.id);
        } else {
            post(c.ownerId, c.parentId).comments.add(c.id);
        }
        return c.id;
    }

    User userByScreenName(String name) {
        return users.values().stream().filter(u -> u.screen.equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    Group groupByScreenName(String name) {
        return groups.values().stream().filter(g -> g.screen.equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    // ---- seed loading ----

    private interface Loader {
        void load(JSONObject o) throws JSONException;
    }

    private static void each(JSONObject parent, String key, Loader loader) throws JSONException {
        JSONArray list = arr(parent, key);
        for (int i = 0; i < list.length(); i++) {
            loader.load(list.getJSONObject(i));
        }
    }

    private void load(JSONObject seed) throws JSONException {
        each(seed, "users", this::addUser);
        JSONObject bulk = seed.optJSONObject("bulk_friends");
        if (bulk != null) {
            loadBulkFriends(bulk);
        }
        each(seed, "accounts", o -> {
            Account a = new Account();
            a.userId = requireUser(o.getLong("user_id")).id;
            a.login = o.getString("login").trim();
            a.password = o.getString("password");
            a.code = o.optString("code", "");
            accounts.put(a.login.toLowerCase(Locale.ROOT), a);
            if (!o.optString("token", "").isEmpty()) {
                tokens.put(o.getString("token"), a.userId);
            }
        });
        for (String key : new String[] {"friends", "requests"}) {
            JSONArray list = arr(seed, key);
            for (int i = 0; i < list.length(); i++) {
                long a = requireUser(list.getJSONArray(i).getLong(0)).id;
                long b = requireUser(list.getJSONArray(i).getLong(1)).id;
                if (key.equals("friends")) {
                    makeFriends(a, b);
                } else {
                    addRequest(a, b);
                }
            }
        }
        each(seed, "groups", this::addGroup);
        each(seed, "albums", this::addAlbum);
        List<Runnable> later = new ArrayList<>();
        each(seed, "posts", o -> addPost(o, later));
        each(seed, "bulk_posts", rule -> {
            for (int n = 1; n <= rule.getInt("count"); n++) {
                JSONObject p = new JSONObject().put("owner_id", rule.getLong("owner_id"))
                    .put("from_id", rule.optLong("from_id", rule.getLong("owner_id")))
                    .put("text", rule.getString("text").replace("{n}", String.valueOf(n)))
                    .put("ago", rule.optLong("start_ago", 0) + (long) n * rule.optLong("every_min", 60));
                addPost(p, later);
            }
        });
        for (Runnable r : later) {
            r.run();
        }
    }

    private void addUser(JSONObject o) throws JSONException {
        User u = new User();
        u.id = o.getLong("id");
        u.first = o.getString("first_name");
        u.last = o.optString("last_name", "");
        u.screen = o.optString("screen_name", "id" + u.id);
        u.online = o.optInt("online", 0) == 1;
        u.verified = o.optInt("verified", 0) == 1 || o.optBoolean("verified", false);
        u.deactivated = o.optString("deactivated", "").isEmpty() ? null : o.getString("deactivated");
        u.lastSeen = now - 60L * o.optLong("last_seen_min", u.online ? 0 : 180);
        for (Iterator<String> it = o.keys(); it.hasNext();) {
            String key = it.next();
            if (!USER_KEYS.contains(key)) {
                u.extra.put(key, o.get(key));
            }
        }
        if (users.put(u.id, u) != null) {
            throw new JSONException("duplicate user id " + u.id);
        }
    }

    private void loadBulkFriends(JSONObject rule) throws JSONException {
        long account = requireUser(rule.getLong("account")).id;
        long firstId = rule.optLong("first_id", 1001);
        int count = rule.getInt("count");
        for (int n = 1; n <= count; n++) {
            // Deterministic names over many initials: "Adam Bulkfriend 1", "Bella Bulkfriend 2", ...
            addUser(new JSONObject().put("id", firstId + n - 1)
                .put("first_name", BULK_FIRST_NAMES[(n - 1) % BULK_FIRST_NAMES.length])
                .put("last_name", "Bulkfriend " + n).put("screen_name", "bulk" + n).put("online", n % 7 == 0 ? 1 : 0)
                .put("last_seen_min", n % 500).put("status", "Generated friend number " + n));
            makeFriends(account, firstId + n - 1);
        }
    }

    private void addGroup(JSONObject o) throws JSONException {
        Group g = new Group();
        g.id = o.getLong("id");
        g.name = o.getString("name");
        g.screen = o.optString("screen_name", "club" + g.id);
        g.type = o.optString("type", "group");
        g.description = o.optString("description", "");
        g.site = o.optString("site", "");
        g.verified = o.optInt("verified", 0) == 1 || o.optBoolean("verified", false);
        g.startDate = o.has("start_in_days") ? now + o.getLong("start_in_days") * 86400L : 0;
        g.counters = o.has("counters") ? o.getJSONObject("counters") : g.counters;
        g.contacts = o.has("contacts") ? o.getJSONArray("contacts") : g.contacts;
        for (long id : longs(o.optJSONArray("admins"))) {
            g.admins.add(requireUser(id).id);
            g.members.add(id);
        }
        for (long id : longs(o.optJSONArray("members"))) {
            g.members.add(requireUser(id).id);
        }
        if (groups.put(g.id, g) != null) {
            throw new JSONException("duplicate group id " + g.id);
        }
    }

    private void addAlbum(JSONObject o) throws JSONException {
        Album a = new Album();
        a.id = o.getLong("id");
        a.ownerId = requireOwner(o.getLong("owner_id"));
        a.title = o.getString("title");
        a.description = o.optString("description", "");
        a.created = ago(o);
        each(o, "photos", p -> {
            Photo photo = new Photo();
            photo.id = p.getLong("id");
            photo.ownerId = a.ownerId;
            photo.albumId = a.id;
            photo.userId = p.optLong("user_id", a.ownerId > 0 ? a.ownerId : 100);
            photo.width = p.getInt("w");
            photo.height = p.getInt("h");
            if (photo.width <= 0 || photo.height <= 0 || photo.width > 1600 || photo.height > 1600) {
                throw new JSONException("photo " + photo.id + " has a bad size");
            }
            photo.text = p.optString("text", "");
            photo.date = p.has("ago") ? ago(p) : a.created;
            if (photos.put(photo.id, photo) != null) {
                throw new JSONException("duplicate photo id " + photo.id);
            }
            a.photos.add(photo.id);
            likeAll("photo", photo.ownerId, photo.id, p);
            each(p, "comments", c -> addSeedComment(c, true, photo.ownerId, photo.id));
        });
        if (albums.put(a.id, a) != null) {
            throw new JSONException("duplicate album id " + a.id);
        }
    }

    private void addPost(JSONObject o, List<Runnable> later) throws JSONException {
        Post p = new Post();
        p.ownerId = requireOwner(o.getLong("owner_id"));
        p.id = o.optLong("id", 1 + posts.values().stream().filter(x -> x.ownerId == p.ownerId)
            .mapToLong(x -> x.id).max().orElse(0));
        p.fromId = requireOwner(o.optLong("from_id", p.ownerId));
        p.date = ago(o);
        p.text = o.optString("text", "");
        p.pinned = o.optBoolean("pinned", false);
        p.geo = o.optJSONObject("geo");
        p.copyright = o.optJSONObject("copyright");
        p.source = o.optJSONObject("post_source");
        addPhotos(o, p.photos);
        JSONArray copy = o.optJSONArray("copy_of");
        if (copy != null) {
            p.copyOwner = copy.getLong(0);
            p.copyId = copy.getLong(1);
            if (post(p.copyOwner, p.copyId) == null) {
                throw new JSONException("repost of unknown post " + p.copyOwner + "_" + p.copyId);
            }
        }
        JSONObject poll = o.optJSONObject("poll");
        if (poll != null) {
            p.pollId = addPoll(poll, p.ownerId, p.date);
        }
        if (posts.put(p.ownerId + "_" + p.id, p) != null) {
            throw new JSONException("duplicate post " + p.ownerId + "_" + p.id);
        }
        likeAll("post", p.ownerId, p.id, o);
        each(o, "comments", c -> addSeedComment(c, false, p.ownerId, p.id));
        JSONObject filler = o.optJSONObject("filler_comments");
        if (filler != null) {
            // Generated after every seeded comment, so seeded explicit ids never collide.
            final int count = filler.getInt("count");
            final List<Long> authors = longs(filler.getJSONArray("from"));
            later.add(() -> {
                for (int n = 1; n <= count; n++) {
                    Comment c = new Comment();
                    c.ownerId = p.ownerId;
                    c.parentId = p.id;
                    c.fromId = authors.get((n - 1) % authors.size());
                    c.date = p.date + 60L * n;
                    c.text = "Comment number " + n + " in a long thread";
                    addComment(c);
                }
            });
        }
    }

    private long addPoll(JSONObject o, long ownerId, long date) throws JSONException {
        Poll poll = new Poll();
        poll.id = o.getLong("id");
        poll.ownerId = ownerId;
        poll.created = date;
        poll.question = o.getString("question");
        poll.multiple = o.optBoolean("multiple", false);
        poll.closed = o.optBoolean("closed", false);
        poll.anonymous = o.optBoolean("anonymous", false);
        Set<Long> answerIds = new HashSet<>();
        for (Poll other : polls.values()) {
            for (Answer a : other.answers) {
                answerIds.add(a.id);
            }
        }
        JSONArray list = o.getJSONArray("answers");
        for (int i = 0; i < list.length(); i++) {
            JSONObject a = list.getJSONObject(i);
            Answer answer = new Answer();
            answer.id = a.getLong("id");
            answer.text = a.getString("text");
            if (!answerIds.add(answer.id)) {
                throw new JSONException("duplicate poll answer id " + answer.id);
            }
            for (long voter : longs(a.optJSONArray("voters"))) {
                answer.voters.add(requireUser(voter).id);
            }
            poll.answers.add(answer);
        }
        if (polls.put(poll.id, poll) != null) {
            throw new JSONException("duplicate poll id " + poll.id);
        }
        return poll.id;
    }

    private void addSeedComment(JSONObject o, boolean onPhoto, long ownerId, long parentId) throws JSONException {
        Comment c = new Comment();
        c.onPhoto = onPhoto;
        c.ownerId = ownerId;
        c.parentId = parentId;
        c.fromId = requireOwner(o.getLong("from_id"));
        c.date = ago(o);
        c.text = o.getString("text");
        c.replyTo = o.optLong("reply_to", 0);
        addPhotos(o, c.photos);
        long wanted = o.optLong("id", 0);
        if (wanted > 0) {
            if (wanted < nextCommentId) {
                throw new JSONException("comment id " + wanted + " is not above earlier comment ids");
            }
            nextCommentId = wanted;
        }
        addComment(c);
        if (c.replyTo != 0 && !comments.containsKey(c.replyTo)) {
            throw new JSONException("comment " + c.id + " replies to unknown comment " + c.replyTo);
        }
        likeAll("comment", ownerId, c.id, o);
    }

    private void addPhotos(JSONObject o, List<Long> target) throws JSONException {
        for (long photoId : longs(o.optJSONArray("photos"))) {
            if (!photos.containsKey(photoId)) {
                throw new JSONException("unknown photo " + photoId);
            }
            target.add(photoId);
        }
    }

    private void likeAll(String type, long owner, long item, JSONObject o) throws JSONException {
        for (long id : longs(o.optJSONArray("likes_by"))) {
            likersForWrite(type, owner, item).add(requireUser(id).id);
        }
    }

    private long ago(JSONObject o) {
        return now - 60L * o.optLong("ago", 0);
    }

    private User requireUser(long id) throws JSONException {
        User u = users.get(id);
        if (u == null) {
            throw new JSONException("unknown user " + id);
        }
        return u;
    }

    private long requireOwner(long id) throws JSONException {
        if (id > 0 ? !users.containsKey(id) : !groups.containsKey(-id)) {
            throw new JSONException("unknown owner " + id);
        }
        return id;
    }

    private static JSONArray arr(JSONObject o, String key) {
        JSONArray a = o.optJSONArray(key);
        return a == null ? new JSONArray() : a;
    }

    private static List<Long> longs(JSONArray a) throws JSONException {
        List<Long> out = new ArrayList<>();
        if (a != null) {
            for (int i = 0; i < a.length(); i++) {
                out.add(a.getLong(i));
            }
        }
        return out;
    }
}
