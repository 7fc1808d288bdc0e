/*
 * Draws a poll as a vertical card: the question, one row per answer, a vote button when several
 * answers may be picked, and a footer with the poll's status and vote count. Every call to bind
 * rebuilds all children from the given poll. Before results are shown, tapping an answer row in a
 * single-choice poll votes at once through the Listener. In a multiple-choice poll, the tap
 * instead toggles that answer in a selection that the vote button later sends. Once results are
 * shown, each row draws a bar scaled to the answer's percentage, plus the percentage as text.
 */
package ru.oblavan.mizzle.ui.feed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ru.oblavan.mizzle.R;
import ru.oblavan.mizzle.ui.emoji.OpenVkEmoji;

public final class PollView extends LinearLayout {
    /**
     * Receives the poll and the chosen answer ids; for a single-choice vote the list holds one id.
     */
    interface Listener {
        void onVote(FeedPoll poll, List<Long> answerIds);
    }

    /**
     * Answer ids ticked so far in a multiple-choice poll; the linked set keeps them in tap order
     * and ignores repeats.
     */
    private final Set<Long> multipleSelection = new LinkedHashSet<>();
    private FeedPoll poll;
    private Listener listener;

    @SuppressWarnings("unused")
    public PollView(Context context) {
        this(context, null);
    }

    @SuppressWarnings("unused")
    public PollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundResource(R.drawable.bg_poll);
        setPadding(dp(8), dp(8), dp(8), dp(8));
    }

    void bind(FeedPoll poll, Listener listener) {
        this.poll = poll;
        this.listener = listener;
        // Selections and old rows are discarded on every bind, so nothing carries over from
        // another poll or from an earlier state of this one.
        multipleSelection.clear();
        removeAllViews();
        if (poll == null) {
            setVisibility(GONE);
            return;
        }

        setVisibility(VISIBLE);
        // A pending poll is drawn at 54% opacity.
        setAlpha(poll.isPending() ? 0.54f : 1f);

        TextView question = textView(15, R.color.mizzle_text_primary);
        question.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        question.setText(OpenVkEmoji.apply(getContext(), poll.getQuestion()));
        LayoutParams questionParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        questionParams.leftMargin = dp(4);
        questionParams.topMargin = dp(4);
        questionParams.rightMargin = dp(4);
        questionParams.bottomMargin = dp(12);
        addView(question, questionParams);

        for (FeedPoll.Answer answer : poll.getAnswers()) addAnswer(answer);
        // The button goes after the answers and before the footer, and only while the user may
        // still vote and has not yet voted.
        if (poll.isMultiple() && poll.canVote() && !poll.hasVoted()) addVoteButton();

        TextView footer = textView(14, R.color.mizzle_text_secondary);
        footer.setText(pollInfo());
        LayoutParams footerParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        footerParams.leftMargin = dp(4);
        footerParams.rightMargin = dp(4);
        footerParams.bottomMargin = dp(4);
        addView(footer, footerParams);
    }

    private void addAnswer(FeedPoll.Answer answer) {
        // Results mode decides how the whole row looks. With results it has a fill bar and a
        // percentage but no checkbox and no click handling. Without results it may have a checkbox
        // and can be tapped.
        boolean showResults = poll.shouldShowResults();
        FrameLayout row = new FrameLayout(getContext());
        row.setBackgroundResource(R.drawable.bg_poll_option);
        LayoutParams rowParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(40));
        rowParams.bottomMargin = dp(8);

        if (showResults) {
            View fill = new View(getContext());
            fill.setBackgroundResource(R.drawable.bg_poll_result_fill);
            // With the pivot on the left edge the bar grows from the start. The rate is a
            // percentage, so 37.5 becomes a scale of 0.375 of the row width.
            fill.setPivotX(0f);
            fill.setScaleX((float) (answer.getRate() / 100d));
            row.addView(fill, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(HORIZONTAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setPadding(dp(10), 0, dp(10), 0);

        if (!showResults && poll.isMultiple()) {
            CheckBox checkBox = new CheckBox(getContext());
            // The checkbox ignores touches and focus, so taps reach the row, whose listener ticks
            // it.
            checkBox.setClickable(false);
            checkBox.setFocusable(false);
            checkBox.setTag(answer.getId());
            content.addView(checkBox, new LinearLayout.LayoutParams(dp(40), dp(40)));
        }

        // The user's own answer is shown in the link color and in bold, both in its text and in
        // its percentage.
        TextView answerText = textView(14, poll.isSelected(answer.getId())
                ? R.color.mizzle_link : R.color.mizzle_text_primary);
        answerText.setText(OpenVkEmoji.apply(getContext(), answer.getText()));
        if (poll.isSelected(answer.getId())) {
            answerText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        content.addView(answerText, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        if (showResults) {
            TextView rate = textView(13, poll.isSelected(answer.getId())
                    ? R.color.mizzle_link : R.color.mizzle_text_secondary);
            // The rate is rounded to a whole percent, so 66.67 shows as "67 %".
            rate.setText(Math.round(answer.getRate()) + " %");
            if (poll.isSelected(answer.getId())) {
                rate.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            }
            rate.setGravity(Gravity.END);
            LinearLayout.LayoutParams rateParams = new LinearLayout.LayoutParams(
                    dp(68), ViewGroup.LayoutParams.WRAP_CONTENT);
            rateParams.leftMargin = dp(12);
            content.addView(rate, rateParams);
        }
        row.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(40)));

        if (!showResults && poll.canVote()) {
            row.setClickable(true);
            row.setFocusable(true);
            row.setOnClickListener(view -> {
                if (poll.isMultiple()) {
                    CheckBox checkBox = findCheckBox(row);
                    // A second tap on the same answer unticks it, and the checkbox follows the
                    // set.
                    if (multipleSelection.contains(answer.getId())) {
                        multipleSelection.remove(answer.getId());
                        if (checkBox != null) checkBox.setChecked(false);
                    } else {
                        multipleSelection.add(answer.getId());
                        if (checkBox != null) checkBox.setChecked(true);
                    }
                } else if (listener != null) {
                    // A single-choice poll votes on the first tap; with no listener the tap does
                    // nothing.
                    List<Long> answers = new ArrayList<>();
                    answers.add(answer.getId());
                    listener.onVote(poll, answers);
                }
            });
        }
        addView(row, rowParams);
    }

    private void addVoteButton() {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.END);
        AppCompatButton button = new AppCompatButton(getContext());
        button.setText(R.string.poll_vote);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        button.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
        button.setMinWidth(dp(96));
        ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(
                ContextCompat.getColor(getContext(), R.color.mizzle_accent)));
        button.setOnClickListener(view -> {
            // Nothing is sent while no answer is ticked. The listener receives a new list, not the
            // live set.
            if (!multipleSelection.isEmpty() && listener != null) {
                listener.onVote(poll, new ArrayList<>(multipleSelection));
            }
        });
        row.addView(button, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)));
        LayoutParams rowParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        rowParams.bottomMargin = dp(8);
        addView(row, rowParams);
    }

    /**
     * The content layout is the row's last child, after the optional fill bar, and a checkbox,
     * when present, is its first child. Any other structure returns null.
     */
    private CheckBox findCheckBox(FrameLayout row) {
        if (row.getChildCount() == 0
                || !(row.getChildAt(row.getChildCount() - 1) instanceof LinearLayout)) return null;
        LinearLayout content = (LinearLayout) row.getChildAt(row.getChildCount() - 1);
        return content.getChildCount() > 0 && content.getChildAt(0) instanceof CheckBox
                ? (CheckBox) content.getChildAt(0) : null;
    }

    private String pollInfo() {
        // A closed poll shows as closed whether or not it is anonymous.
        String status = getContext().getString(poll.isClosed() ? R.string.poll_closed
                : poll.isAnonymous() ? R.string.poll_anonymous : R.string.poll_public);
        return status + " • " + voteCount(poll.getVotes());
    }

    private String voteCount(int votes) {
        // Picks the one, few or many plural form from the last two digits. 1, 21 and 101 take
        // "one" but 11 does not. 2 to 4 and 22 to 24 take "few" but 12 to 14 do not. Everything
        // else, such as 5, 12 or 112, takes "many". The abs makes negative counts follow the same
        // rule.
        int mod100 = Math.abs(votes) % 100;
        int resource;
        if (mod100 % 10 == 1 && mod100 != 11) resource = R.string.poll_votes_one;
        else if (mod100 % 10 >= 2 && mod100 % 10 <= 4 && (mod100 < 12 || mod100 > 14))
            resource = R.string.poll_votes_few;
        else resource = R.string.poll_votes_many;
        // The chosen string is formatted with the unmodified count.
        return getContext().getString(resource, votes);
    }

    private TextView textView(int size, int colorResource) {
        TextView view = new TextView(getContext());
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        view.setTextColor(ContextCompat.getColor(getContext(), colorResource));
        return view;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
