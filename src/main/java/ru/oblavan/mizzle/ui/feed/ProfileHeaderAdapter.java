/*
 * Renders the single header item of a profile feed: a RecyclerView adapter with exactly one row
 * showing a user's name, avatar, presence, status, pluralized counters and an expandable block of
 * grouped detail rows. setProfile stores the profile and rebinds position 0, and onBindViewHolder
 * either shows a loading state or hands off to the presence, overview and avatar binders. The
 * infoExpanded flag is shared state: the expand button toggles it, and every bind reads it to
 * decide whether the second counter row and the detail sections appear. Avatar bitmaps come from
 * the API client's cache or from an asynchronous load keyed by the URL stored in the image view's
 * tag.
 */
package ru.oblavan.mizzle.ui.feed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.oblavan.mizzle.R;
import ru.oblavan.mizzle.data.api.ApiCallback;
import ru.oblavan.mizzle.data.api.ApiException;
import ru.oblavan.mizzle.data.api.OpenVkApiClient;
import ru.oblavan.mizzle.ui.CircleBitmapDrawable;
import ru.oblavan.mizzle.ui.ExternalLinkOpener;
import ru.oblavan.mizzle.ui.ImageRequests;
import ru.oblavan.mizzle.ui.VerifiedBadge;
import ru.oblavan.mizzle.ui.emoji.OpenVkEmoji;

/**
 * Always reports one item, so position 0 is the only position that is ever bound or notified.
 */
final class ProfileHeaderAdapter extends RecyclerView.Adapter<ProfileHeaderAdapter.Holder> {
    private final OpenVkApiClient apiClient;
    private final long userId;
    /**
     * Null until setProfile is called; a bind with null shows the loading state instead of profile
     * data.
     */
    private UserProfile profile;
    /**
     * Starts false and changes only on a tap of the expand button; it lives on the adapter rather
     * than the holder, so it survives rebinds and recycling.
     */
    private boolean infoExpanded;

    ProfileHeaderAdapter(OpenVkApiClient apiClient, long userId) {
        this.apiClient = apiClient;
        this.userId = userId;
    }

    /**
     * Passing null returns the header to the loading state; only item 0 is notified because it is
     * the whole list.
     */
    void setProfile(UserProfile profile) {
        this.profile = profile;
        notifyItemChanged(0);
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_profile_header, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        // Reads the field once so the whole bind works from one profile reference.
        UserProfile current = profile;
        String name = current != null && !TextUtils.isEmpty(current.name)
                ? current.name
                : holder.itemView.getContext().getString(R.string.loading);
        holder.name.setText(OpenVkEmoji.apply(holder.itemView.getContext(), name));
        VerifiedBadge.apply(
                holder.name,
                current != null && current.verified,
                ContextCompat.getColor(holder.itemView.getContext(), R.color.mizzle_link));
        // Resets avatar state left by a previous bind; with the tag cleared, a load still in
        // flight fails its tag check in onSuccess and drops its bitmap.
        holder.avatar.setTag(null);
        holder.avatar.setImageDrawable(null);
        holder.avatar.setVisibility(View.GONE);
        holder.avatarLetter.setVisibility(View.GONE);

        // Loading state: the name already shows the loading string, and everything below it is
        // hidden.
        if (current == null) {
            showPlaceholder(holder, R.drawable.camera_200);
            holder.online.setText("");
            holder.status.setVisibility(View.GONE);
            holder.statsDivider.setVisibility(View.GONE);
            holder.primaryStats.setVisibility(View.GONE);
            holder.secondaryStats.setVisibility(View.GONE);
            holder.showInfo.setVisibility(View.GONE);
            holder.infoDivider.setVisibility(View.GONE);
            holder.info.setVisibility(View.GONE);
            return;
        }

        // A deactivated profile shows the banned placeholder, and bindAvatar is skipped so the
        // placeholder is never replaced; presence and overview are still bound.
        if (current.deactivated) {
            showPlaceholder(holder, R.drawable.banned);
        }
        bindPresence(holder, current);
        bindOverview(holder, current);
        if (!current.deactivated) {
            bindAvatar(holder, current.avatarUrl);
        }
    }

    private void bindPresence(Holder holder, UserProfile current) {
        if (current.online) {
            holder.online.setText(R.string.profile_online);
        } else if (current.lastSeen > 0L) {
            // lastSeen is treated as seconds and scaled to the milliseconds Date expects, e.g. 60
            // becomes 60000.
            Date date = new Date(current.lastSeen * 1000);
            String day = DateFormat.getMediumDateFormat(holder.itemView.getContext()).format(date);
            String time = DateFormat.getTimeFormat(holder.itemView.getContext()).format(date);
            // Day and time are formatted separately with the device's date and time settings,
            // joined through post_date_time, then wrapped in profile_last_seen.
            holder.online.setText(holder.itemView.getContext().getString(R.string.profile_last_seen,
                    holder.itemView.getContext().getString(R.string.post_date_time, day, time)));
        } else {
            holder.online.setText(R.string.profile_offline);
        }
    }

    private void bindOverview(Holder holder, UserProfile current) {
        // An empty or null status hides the view and clears its text, so no old status remains on
        // a reused holder.
        boolean hasStatus = !TextUtils.isEmpty(current.status);
        holder.status.setVisibility(hasStatus ? View.VISIBLE : View.GONE);
        holder.status.setText(hasStatus ? OpenVkEmoji.apply(holder.itemView.getContext(), current.status) : "");

        // Collects the counters that have a positive count, in a fixed order (friends, followers,
        // photos, audios, groups, gifts); that order decides which four go to the first row.
        List<TextView> visibleStats = new ArrayList<>();
        if (bindStat(holder.friends, current.friends, R.string.profile_friends_one, R.string.profile_friends_few, R.string.profile_friends_many)) {
            visibleStats.add(holder.friends);
        }
        if (bindStat(holder.followers, current.followers, R.string.profile_followers_one, R.string.profile_followers_few, R.string.profile_followers_many)) {
            visibleStats.add(holder.followers);
        }
        if (bindStat(holder.photos, current.photos, R.string.profile_photos_one, R.string.profile_photos_few, R.string.profile_photos_many)) {
            visibleStats.add(holder.photos);
        }
        if (bindStat(holder.audios, current.audios, R.string.profile_audios_one, R.string.profile_audios_few, R.string.profile_audios_many)) {
            visibleStats.add(holder.audios);
        }
        if (bindStat(holder.groups, current.groups, R.string.profile_groups_one, R.string.profile_groups_few, R.string.profile_groups_many)) {
            visibleStats.add(holder.groups);
        }
        if (bindStat(holder.gifts, current.gifts, R.string.profile_gifts_one, R.string.profile_gifts_few, R.string.profile_gifts_many)) {
            visibleStats.add(holder.gifts);
        }

        // Sections are built even while collapsed, because whether any exist decides if the expand
        // button is shown.
        List<InfoSection> sections = buildInfo(holder.itemView.getContext(), current);
        boolean hasInfo = !sections.isEmpty();
        // The first row holds four counters, so a fifth or sixth counter is hidden content that
        // justifies the expand button even when there are no info sections.
        boolean hasAdditionalStats = visibleStats.size() > 4;
        boolean canReveal = hasInfo || hasAdditionalStats;
        bindStatRows(holder, visibleStats, infoExpanded);
        holder.showInfo.setVisibility(canReveal ? View.VISIBLE : View.GONE);
        holder.showInfo.setContentDescription(holder.itemView.getContext().getString(
                infoExpanded ? R.string.profile_collapse_info : R.string.profile_expand_info));
        // The arrow icon is flipped 180 degrees while expanded.
        holder.showInfo.setRotation(infoExpanded ? 180f : 0f);
        holder.infoDivider.setVisibility(hasInfo && infoExpanded ? View.VISIBLE : View.GONE);
        holder.info.setVisibility(hasInfo && infoExpanded ? View.VISIBLE : View.GONE);
        // Info views are built only while visible; otherwise they are removed so a collapsed
        // header holds no leftover rows.
        if (hasInfo && infoExpanded) {
            bindInfo(holder, sections);
        } else {
            holder.info.removeAllViews();
        }
        // The click flips the flag and rebinds item 0, which runs this method again with the new
        // state; when there is nothing to reveal, the listener is cleared.
        holder.showInfo.setOnClickListener(canReveal ? view -> {
            infoExpanded = !infoExpanded;
            notifyItemChanged(0);
        } : null);
    }

    /**
     * Counter views are re-parented on every bind, so both rows are emptied first; addView throws
     * IllegalStateException for a view that already has a parent.
     */
    private void bindStatRows(Holder holder, List<TextView> stats, boolean expanded) {
        holder.primaryStats.removeAllViews();
        holder.secondaryStats.removeAllViews();
        for (int i = 0; i < stats.size(); i++) {
            // The first four counters go to the primary row and the rest to the secondary one;
            // zero width with weight 1 shares each row equally. For example, with 5 visible
            // counters there are four quarter-width cells and one full-width cell below.
            LinearLayout target = i < 4 ? holder.primaryStats : holder.secondaryStats;
            target.addView(stats.get(i), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
        boolean hasStats = !stats.isEmpty();
        holder.statsDivider.setVisibility(hasStats ? View.VISIBLE : View.GONE);
        holder.primaryStats.setVisibility(hasStats ? View.VISIBLE : View.GONE);
        // The second row shows only with more than four counters and the header expanded.
        holder.secondaryStats.setVisibility(stats.size() > 4 && expanded ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns whether the counter is shown; zero or negative counts hide the view and clear its
     * text.
     */
    private boolean bindStat(TextView view, int count, int one, int few, int many) {
        if (count <= 0) {
            view.setText("");
            view.setVisibility(View.GONE);
            return false;
        }
        view.setVisibility(View.VISIBLE);
        // Picks a plural form from the last two digits: 1 and 21 use one; 11 and 112 (remainder
        // 12) use many; 3 and 23 use few; 5 uses many.
        int mod100 = Math.abs(count) % 100;
        int lastDigit = mod100 % 10;
        int resource;
        if (lastDigit == 1 && mod100 != 11) {
            resource = one;
        } else if (lastDigit >= 2 && lastDigit <= 4 && !(mod100 >= 12 && mod100 <= 14)) {
            resource = few;
        } else {
            resource = many;
        }
        // The formatted string is cut by as many leading characters as the number has digits,
        // which removes the number when the resource puts it first, e.g. "5 friends" becomes
        // "friends". A label no longer than the number is kept whole.
        String numberText = String.valueOf(count);
        String label = view.getContext().getString(resource, count);
        if (label.length() > numberText.length()) {
            label = label.substring(numberText.length()).trim();
        }
        // The number goes on the first line and the label on the second; only the number is set at
        // 16dp-scaled size and bold.
        SpannableStringBuilder builder = new SpannableStringBuilder(numberText + "\n" + label);
        builder.setSpan(new AbsoluteSizeSpan(16, true), 0, numberText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, numberText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(builder);
        return true;
    }

    /**
     * Builds up to four sections in a fixed order: main, contacts, education, interests. The add
     * helpers drop rows with empty values, and addIfNotEmpty drops sections that end up with no
     * rows.
     */
    private List<InfoSection> buildInfo(Context context, UserProfile current) {
        List<InfoSection> sections = new ArrayList<>();

        InfoSection main = new InfoSection(R.string.profile_section_main);
        addInfoRow(main, R.string.profile_label_nickname, current.screenName);
        addInfoRow(main, R.string.profile_label_birthday, current.birthday);
        // Only sex codes 1 and 2 produce a row; any other value adds nothing.
        if (current.sex == 1) {
            addInfoRow(main, R.string.profile_label_sex, context.getString(R.string.profile_sex_female));
        } else if (current.sex == 2) {
            addInfoRow(main, R.string.profile_label_sex, context.getString(R.string.profile_sex_male));
        }
        // relationResource returns 0 for codes outside 1 to 8, which means no row.
        int relation = relationResource(current.relation);
        if (relation != 0) {
            addInfoRow(main, R.string.profile_label_relation, context.getString(relation));
        }
        addInfoRow(main, R.string.profile_label_city, current.city);
        addInfoRow(main, R.string.profile_label_country, current.country);
        addInfoRow(main, R.string.profile_label_home_town, current.homeTown);
        addInfoRow(main, R.string.profile_label_about, current.about);
        addIfNotEmpty(sections, main);

        InfoSection contacts = new InfoSection(R.string.profile_section_contacts);
        addInfoRow(contacts, R.string.profile_label_mobile_phone, current.mobilePhone);
        addInfoRow(contacts, R.string.profile_label_home_phone, current.homePhone);
        addInfoRow(contacts, R.string.profile_label_email, current.email);
        // Telegram is the only link row: its text comes from displayTelegram and its target from
        // normalizeTelegramUrl.
        addLinkInfoRow(contacts, R.string.profile_label_telegram, displayTelegram(current.telegram), normalizeTelegramUrl(current.telegram));
        addInfoRow(contacts, R.string.profile_label_skype, current.skype);
        addInfoRow(contacts, R.string.profile_label_facebook, current.facebook);
        addInfoRow(contacts, R.string.profile_label_twitter, current.twitter);
        addInfoRow(contacts, R.string.profile_label_instagram, current.instagram);
        // Custom fields carry a literal label instead of a resource; a field with an empty name or
        // value is dropped.
        for (UserProfile.CustomField field : current.customContacts) {
            addInfoRow(contacts, field.name, field.value);
        }
        addIfNotEmpty(sections, contacts);

        InfoSection education = new InfoSection(R.string.profile_section_education);
        addInfoRow(education, R.string.profile_label_university, current.universityName);
        addInfoRow(education, R.string.profile_label_faculty, current.facultyName);
        // A graduation year is shown only when it is positive.
        if (current.graduation > 0) {
            addInfoRow(education, R.string.profile_label_graduation, String.valueOf(current.graduation));
        }
        addIfNotEmpty(sections, education);

        InfoSection interests = new InfoSection(R.string.profile_section_interests);
        addInfoRow(interests, R.string.profile_label_activities, current.activities);
        addInfoRow(interests, R.string.profile_label_interests, current.interests);
        addInfoRow(interests, R.string.profile_label_music, current.music);
        addInfoRow(interests, R.string.profile_label_movies, current.movies);
        addInfoRow(interests, R.string.profile_label_tv, current.tv);
        addInfoRow(interests, R.string.profile_label_books, current.books);
        addInfoRow(interests, R.string.profile_label_games, current.games);
        addInfoRow(interests, R.string.profile_label_quotes, current.quotes);
        for (UserProfile.CustomField field : current.customPersonal) {
            addInfoRow(interests, field.name, field.value);
        }
        addIfNotEmpty(sections, interests);
        return sections;
    }

    /**
     * Builds the detail views in code: a bold title per section followed by one TextView per row,
     * after clearing the container's earlier children.
     */
    private void bindInfo(Holder holder, List<InfoSection> sections) {
        Context context = holder.itemView.getContext();
        holder.info.removeAllViews();
        for (int sectionIndex = 0; sectionIndex < sections.size(); sectionIndex++) {
            InfoSection section = sections.get(sectionIndex);
            TextView title = new TextView(context);
            title.setText(section.titleRes);
            title.setTextColor(ContextCompat.getColor(context, R.color.mizzle_text_secondary));
            title.setTextSize(12f);
            title.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
            title.setPadding(dp(context, 16), 0, dp(context, 16), dp(context, 2));
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The first title sits 12dp below the divider, and later titles get 16dp to separate
            // sections.
            titleParams.topMargin = dp(context, sectionIndex == 0 ? 12 : 16);
            holder.info.addView(title, titleParams);

            for (InfoRow infoRow : section.rows) {
                TextView row = new TextView(context);
                // A labelRes of 0 marks a row whose label is literal text from a custom field.
                String labelText = (infoRow.labelRes == 0 ? infoRow.label : context.getString(infoRow.labelRes)) + ": ";
                SpannableStringBuilder text = new SpannableStringBuilder(labelText);
                text.append(OpenVkEmoji.apply(context, infoRow.value));
                // Only the "label: " prefix gets the secondary color; the value uses the row's
                // primary text color unless it is a link.
                text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.mizzle_text_secondary)), 0, labelText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                row.setTextColor(ContextCompat.getColor(context, R.color.mizzle_text_primary));
                // A row with a URL colors its value as a link and makes it tappable;
                // LinkMovementMethod is needed for a ClickableSpan to receive taps, and the
                // transparent highlight hides the tap background.
                if (!TextUtils.isEmpty(infoRow.url)) {
                    String url = infoRow.url;
                    text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.mizzle_link)), labelText.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    text.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(@NonNull View view) {
                            openUrl(context, url);
                        }

                        @Override
                        public void updateDrawState(@NonNull TextPaint drawState) {
                            super.updateDrawState(drawState);
                            // Removes the underline that ClickableSpan draws by default, leaving
                            // only the link color.
                            drawState.setUnderlineText(false);
                        }
                    }, labelText.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    row.setMovementMethod(LinkMovementMethod.getInstance());
                    row.setHighlightColor(android.graphics.Color.TRANSPARENT);
                }
                row.setText(text);
                row.setTextSize(14f);
                row.setLineSpacing(dp(context, 2), 1f);
                row.setPadding(dp(context, 16), dp(context, 3), dp(context, 16), dp(context, 3));
                holder.info.addView(row, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    /**
     * Adds a resource-labelled row only when the value is non-empty.
     */
    private static void addInfoRow(InfoSection section, int labelRes, String value) {
        if (!TextUtils.isEmpty(value)) {
            section.rows.add(new InfoRow(labelRes, null, value, null));
        }
    }

    /**
     * Used for custom fields: both the literal label and the value must be non-empty.
     */
    private static void addInfoRow(InfoSection section, String label, String value) {
        if (!TextUtils.isEmpty(label) && !TextUtils.isEmpty(value)) {
            section.rows.add(new InfoRow(0, label, value, null));
        }
    }

    /**
     * The URL may be null; the row is still added and then shown as plain text, because bindInfo
     * checks the URL.
     */
    private static void addLinkInfoRow(InfoSection section, int labelRes, String value, String url) {
        if (!TextUtils.isEmpty(value)) {
            section.rows.add(new InfoRow(labelRes, null, value, url));
        }
    }

    private static String normalizeTelegramUrl(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        String result = value.trim();
        String normalized = result.toLowerCase(java.util.Locale.US);
        if (normalized.startsWith("http://") || normalized.startsWith("https://")) {
            Uri uri = Uri.parse(result);
            String host = uri.getHost();
            if (host != null && ("t.me".equalsIgnoreCase(host) || "telegram.me".equalsIgnoreCase(host)
                    || "www.t.me".equalsIgnoreCase(host) || "www.telegram.me".equalsIgnoreCase(host))) {
                result = uri.getLastPathSegment();
                // A Telegram link without a path has no username
                if (result == null) {
                    return null;
                }
            } else {
                return result.replaceFirst("^http://", "https://");
            }
        }
        if (result.startsWith("t.me/")) {
            result = result.substring("t.me/".length());
        }
        if (result.startsWith("telegram.me/")) {
            result = result.substring("telegram.me/".length());
        }
        // Strips every leading @, so "@@name" also becomes "name".
        while (result.startsWith("@")) {
            result = result.substring(1);
        }
        // An empty handle left after stripping yields null, so no link is attached.
        return TextUtils.isEmpty(result) ? null : "https://t.me/" + result;
    }

    private static String displayTelegram(String value) {
        String url = normalizeTelegramUrl(value);
        if (TextUtils.isEmpty(url)) {
            return value;
        }
        Uri uri = Uri.parse(url);
        String nick = uri.getLastPathSegment();
        return TextUtils.isEmpty(nick) ? value : "@" + nick;
    }

    /**
     * Tries the in-app link router first and falls back to the external opener only when the
     * router returns false; any RuntimeException from parsing or opening is caught, so a tap on a
     * link cannot crash the screen.
     */
    private static void openUrl(Context context, String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        try {
            Uri uri = Uri.parse(value);
            if (!OpenVkLinkRouter.open(context, uri)) {
                ExternalLinkOpener.open(context, uri);
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Keeps headerless output out of the list: a section with no rows is never added.
     */
    private static void addIfNotEmpty(List<InfoSection> sections, InfoSection section) {
        if (!section.rows.isEmpty()) {
            sections.add(section);
        }
    }

    /**
     * Maps relation codes 1 to 8 to their strings; 0 is the "no row" sentinel checked by
     * buildInfo.
     */
    private static int relationResource(int relation) {
        switch (relation) {
            case 1:
                return R.string.profile_relation_1;
            case 2:
                return R.string.profile_relation_2;
            case 3:
                return R.string.profile_relation_3;
            case 4:
                return R.string.profile_relation_4;
            case 5:
                return R.string.profile_relation_5;
            case 6:
                return R.string.profile_relation_6;
            case 7:
                return R.string.profile_relation_7;
            case 8:
                return R.string.profile_relation_8;
            default:
                return 0;
        }
    }

    /**
     * Converts dp to pixels by multiplying by the display density and rounding, e.g. 16dp at
     * density 2.75 gives 44 pixels.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Cancels any earlier load on this view and tags it with the URL. An empty URL shows the
     * camera placeholder, and a cache hit is shown at once. Otherwise the load runs asynchronously
     * and its result is applied only if the tag still equals this URL, so a holder that was reset
     * or rebound ignores a stale bitmap.
     */
    private void bindAvatar(Holder holder, String url) {
        ImageRequests.cancel(holder.avatar);
        holder.avatar.setTag(url);
        if (TextUtils.isEmpty(url)) {
            showPlaceholder(holder, R.drawable.camera_200);
            return;
        }
        Bitmap cached = apiClient.getCachedBitmap(url);
        if (cached != null) {
            showAvatar(holder, cached);
            return;
        }
        ImageRequests.track(holder.avatar, apiClient.loadBitmap(url, new ApiCallback<Bitmap>() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                if (url.equals(holder.avatar.getTag())) {
                    showAvatar(holder, bitmap);
                }
            }

            @Override
            public void onFailure(ApiException exception) {
            }
        }));
    }

    /**
     * Cancels every tracked image request under the item before it is reused.
     */
    @Override
    public void onViewRecycled(@NonNull Holder holder) {
        ImageRequests.cancelTree(holder.itemView);
        super.onViewRecycled(holder);
    }

    /**
     * Shows the bitmap as a circular drawable and hides the letter view.
     */
    private void showAvatar(Holder holder, Bitmap bitmap) {
        holder.avatar.setImageDrawable(new CircleBitmapDrawable(bitmap));
        holder.avatar.setVisibility(View.VISIBLE);
        holder.avatarLetter.setVisibility(View.GONE);
    }

    /**
     * Shows a drawable resource in the avatar slot, used for the loading, banned and no-URL cases.
     */
    private void showPlaceholder(Holder holder, int resource) {
        holder.avatar.setImageResource(resource);
        holder.avatar.setVisibility(View.VISIBLE);
        holder.avatarLetter.setVisibility(View.GONE);
    }

    private static String firstLetter(String name) {
        if (TextUtils.isEmpty(name)) {
            return "?";
        }
        return name.substring(0, 1).toUpperCase(java.util.Locale.getDefault());
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    /**
     * Looks up every child view once per inflated header; the counter TextViews are later moved
     * between the two stat rows.
     */
    static final class Holder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView avatarLetter;
        final TextView name;
        final TextView online;
        final TextView status;
        final TextView friends;
        final TextView followers;
        final TextView photos;
        final TextView audios;
        final TextView groups;
        final TextView gifts;
        final ImageView showInfo;
        final View statsDivider;
        final LinearLayout primaryStats;
        final LinearLayout secondaryStats;
        final View infoDivider;
        final LinearLayout info;

        Holder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.profile_avatar);
            avatarLetter = itemView.findViewById(R.id.profile_avatar_letter);
            name = itemView.findViewById(R.id.profile_name);
            online = itemView.findViewById(R.id.profile_online);
            status = itemView.findViewById(R.id.profile_status);
            friends = itemView.findViewById(R.id.profile_friends);
            followers = itemView.findViewById(R.id.profile_followers);
            photos = itemView.findViewById(R.id.profile_photos);
            audios = itemView.findViewById(R.id.profile_audios);
            groups = itemView.findViewById(R.id.profile_groups);
            gifts = itemView.findViewById(R.id.profile_gifts);
            showInfo = itemView.findViewById(R.id.profile_show_info);
            statsDivider = itemView.findViewById(R.id.profile_stats_divider);
            primaryStats = itemView.findViewById(R.id.profile_stats_primary);
            secondaryStats = itemView.findViewById(R.id.profile_stats_secondary);
            infoDivider = itemView.findViewById(R.id.profile_info_divider);
            info = itemView.findViewById(R.id.profile_info);
        }
    }

    /**
     * A titled group of detail rows; buildInfo fills the rows through the add helpers.
     */
    private static final class InfoSection {
        final int titleRes;
        final List<InfoRow> rows = new ArrayList<>();

        InfoSection(int titleRes) {
            this.titleRes = titleRes;
        }
    }

    /**
     * labelRes is non-zero for built-in fields, and label is used only when labelRes is 0; url is
     * null for plain-text rows.
     */
    private static final class InfoRow {
        final int labelRes;
        final String label;
        final String value;
        final String url;

        InfoRow(int labelRes, String label, String value, String url) {
            this.labelRes = labelRes;
            this.label = label;
            this.value = value;
            this.url = url;
        }
    }
}
