/*
 * Holds one poll attached to a feed post. It is read from the post's attachments JSON and
 * refreshed in place whenever updateFromJson gets new poll JSON. fromPost creates the object and
 * hands all field parsing to updateFromJson, so both paths share one parser. The pending flag is
 * set through setPending and cleared on every refresh, and canVote() reports false while it is
 * set. Answers and the chosen answer ids are rebuilt from scratch on each refresh.
 */
package ru.oblavan.mizzle.ui.feed;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class FeedPoll implements Serializable {
    private static final long serialVersionUID = 1L;
    private long id;
    private long ownerId;
    private String question = "";
    private int votes;
    private boolean multiple;
    private boolean closed;
    private boolean canVote;
    private boolean anonymous;
    private final Set<Long> answerIds = new HashSet<>();
    private final List<Answer> answers = new ArrayList<>();
    private boolean pending;

    /**
     * Returns the poll from the first attachment whose type is "poll" and that carries a "poll"
     * object. It returns null when there is no attachments array or no such entry; entries that
     * are not objects or have no type are skipped.
     */
    static FeedPoll fromPost(JSONObject post) {
        JSONArray attachments = post.optJSONArray("attachments");
        if (attachments == null) {
            return null;
        }
        for (int i = 0; i < attachments.length(); i++) {
            JSONObject attachment = attachments.optJSONObject(i);
            if (attachment == null || !"poll".equals(attachment.optString("type"))) {
                continue;
            }
            JSONObject pollJson = attachment.optJSONObject("poll");
            if (pollJson != null) {
                FeedPoll poll = new FeedPoll();
                poll.updateFromJson(pollJson);
                return poll;
            }
        }
        return null;
    }

    void updateFromJson(JSONObject pollJson) {
        id = pollJson.optLong("id");
        ownerId = pollJson.optLong("owner_id");
        question = pollJson.optString("question", "");
        votes = Math.max(0, pollJson.optInt("votes"));
        multiple = truthy(pollJson, "multiple");
        closed = truthy(pollJson, "closed");
        // A closed poll never allows voting, even when the server sends can_vote as true.
        canVote = truthy(pollJson, "can_vote") && !closed;
        anonymous = truthy(pollJson, "anonymous");
        // Cleared before refilling so selections from an earlier response do not survive. The set
        // also collapses duplicate ids.
        answerIds.clear();
        JSONArray selected = pollJson.optJSONArray("answer_ids");
        if (selected != null) {
            for (int i = 0; i < selected.length(); i++) {
                answerIds.add(selected.optLong(i));
            }
        }
        answers.clear();
        JSONArray items = pollJson.optJSONArray("answers");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null) {
                    // A missing text becomes "". A missing rate comes back from optDouble as NaN,
                    // which the clamping in Answer leaves unchanged.
                    answers.add(new Answer(
                            item.optLong("id"),
                            item.optString("text", ""),
                            item.optInt("votes"),
                            item.optDouble("rate")));
                }
            }
        }
        // Fresh server data ends the pending state, so canVote() again depends only on the
        // server's can_vote and closed values.
        pending = false;
    }

    /**
     * Accepts several encodings of a flag. A Boolean is used as is, and a number is judged by its
     * int value: 2 is true, while 0.5 truncates to 0 and is false. Anything else is true only for
     * the text "true" in any case or "1"; a missing key gives the text "null" and so false.
     */
    private static boolean truthy(JSONObject json, String key) {
        Object value = json.opt(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return "true".equalsIgnoreCase(String.valueOf(value)) || "1".equals(String.valueOf(value));
    }

    long getId() {
        return id;
    }

    long getOwnerId() {
        return ownerId;
    }

    String getQuestion() {
        return question;
    }

    int getVotes() {
        return votes;
    }

    boolean isMultiple() {
        return multiple;
    }

    boolean isClosed() {
        return closed;
    }

    /**
     * False while a vote is pending, even if the server allowed voting.
     */
    boolean canVote() {
        return canVote && !pending;
    }

    boolean isAnonymous() {
        return anonymous;
    }

    boolean isPending() {
        return pending;
    }

    boolean hasVoted() {
        return !answerIds.isEmpty();
    }

    boolean isSelected(long answerId) {
        return answerIds.contains(answerId);
    }

    /**
     * Uses the stored canVote field rather than canVote(), so a pending vote alone does not switch
     * the poll to showing results.
     */
    boolean shouldShowResults() {
        return hasVoted() || closed || !canVote;
    }

    /**
     * Returns the live list that updateFromJson clears and refills, not a copy.
     */
    List<Answer> getAnswers() {
        return answers;
    }

    void setPending(boolean pending) {
        this.pending = pending;
    }

    /**
     * Immutable answer row. The constructor keeps votes at 0 or more and rate within 0..100, e.g.
     * a rate of 130 becomes 100 and -5 becomes 0.
     */
    static final class Answer implements Serializable {
        private static final long serialVersionUID = 1L;
        private final long id;

        private final String text;
        private final int votes;
        private final double rate;

        Answer(long id, String text, int votes, double rate) {
            this.id = id;
            this.text = text;
            this.votes = Math.max(0, votes);
            this.rate = Math.max(0, Math.min(100, rate));
        }

        long getId() {
            return id;
        }

        String getText() {
            return text;
        }

        int getVotes() {
            return votes;
        }

        double getRate() {
            return rate;
        }
    }
}
