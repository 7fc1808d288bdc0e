/*
 * Renders a one-item community header in a RecyclerView: name, type, avatar, a join/leave button,
 * a row of counters and an expandable info block. The caller supplies data through setCommunity.
 * It reports a join or leave request's progress through setMembershipPending and its result
 * through setMember, and each setter rebinds item 0. onBindViewHolder shows a loading state until
 * a community is set. After that it passes the work to bindAvatar, bindMembership, bindStats and
 * bindInfo, which read the shared memberOverride, membershipPending and infoExpanded flags.
 * Avatars come from the API client's bitmap cache or from an async preview load whose result is
 * matched against the view's tag.
 */
package ru.oblavan.mizzle.ui.feed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.oblavan.mizzle.R;
import ru.oblavan.mizzle.data.api.ApiCallback;
import ru.oblavan.mizzle.data.api.ApiException;
import ru.oblavan.mizzle.data.api.OpenVkApiClient;
import ru.oblavan.mizzle.ui.CircleBitmapDrawable;
import ru.oblavan.mizzle.ui.ExternalLinkOpener;
import ru.oblavan.mizzle.ui.ImageRequests;
import ru.oblavan.mizzle.ui.VerifiedBadge;
import ru.oblavan.mizzle.ui.communities.Community;
import ru.oblavan.mizzle.ui.emoji.OpenVkEmoji;

final class CommunityHeaderAdapter extends RecyclerView.Adapter<CommunityHeaderAdapter.Holder> {
    private final OpenVkApiClient apiClient;
    private final MembershipListener membershipListener;
    private Community community;
    /**
     * Local membership result that takes precedence over community.member; null means the
     * community data decides, and setCommunity resets it to null.
     */
    private Boolean memberOverride;
    /**
     * True while a join or leave request is in flight; it disables the button and is also checked
     * inside the click handler.
     */
    private boolean membershipPending;
    /**
     * Expanded state of the info block; setCommunity does not reset it, so a newly set community
     * keeps the current expanded or collapsed state.
     */
    private boolean infoExpanded;

    /**
     * Receives the membership state captured at bind time, so the caller learns whether the button
     * showed join or leave.
     */
    interface MembershipListener {
        void onMembershipClick(Community community, boolean currentlyMember);
    }

    CommunityHeaderAdapter(OpenVkApiClient apiClient, MembershipListener membershipListener) {
        this.apiClient = apiClient;
        this.membershipListener = membershipListener;
    }

    /**
     * The override and pending flag belonged to the previous data, so they are cleared and the new
     * community's own member field applies again.
     */
    void setCommunity(Community community) {
        this.community = community;
        memberOverride = null;
        membershipPending = false;
        notifyItemChanged(0);
    }

    void setMembershipPending(boolean pending) {
        membershipPending = pending;
        notifyItemChanged(0);
    }

    /**
     * Stores a membership result without needing a new Community object, and ends the pending
     * state.
     */
    void setMember(boolean member) {
        memberOverride = member;
        membershipPending = false;
        notifyItemChanged(0);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_community_header, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        Community community = this.community;
        // Clearing the tag first makes any avatar callback still in flight from an earlier bind
        // fail its url check, so a stale bitmap cannot replace the placeholder.
        holder.avatar.setTag(null);
        holder.avatar.setImageResource(R.drawable.camera_200);
        holder.avatar.setVisibility(View.VISIBLE);
        // With no community yet, only the name shows loading text; every optional section is
        // hidden and none of the bind helpers run.
        if (community == null) {
            holder.name.setText(R.string.loading);
            VerifiedBadge.apply(holder.name, false, ContextCompat.getColor(holder.itemView.getContext(), R.color.mizzle_link));
            holder.type.setText("");
            holder.summary.setVisibility(View.GONE);
            holder.membershipContainer.setVisibility(View.GONE);
            holder.statsDivider.setVisibility(View.GONE);
            holder.primaryStats.setVisibility(View.GONE);
            holder.secondaryStats.setVisibility(View.GONE);
            holder.showInfo.setVisibility(View.GONE);
            holder.infoDivider.setVisibility(View.GONE);
            holder.info.setVisibility(View.GONE);
            return;
        }
        Context context = holder.itemView.getContext();
        holder.name.setText(OpenVkEmoji.apply(context, community.name));
        VerifiedBadge.apply(holder.name, community.verified, ContextCompat.getColor(context, R.color.mizzle_link));
        // Any type other than "event", including null, is shown as a group.
        holder.type.setText(context.getString("event".equals(community.type) ? R.string.community_type_event : R.string.community_type_group));
        holder.summary.setText(OpenVkEmoji.apply(context, community.description));
        // The summary hides while the info block is expanded, because the description then appears
        // as a row inside that block.
        holder.summary.setVisibility(TextUtils.isEmpty(community.description) || infoExpanded ? View.GONE : View.VISIBLE);
        bindAvatar(holder, community);
        bindMembership(holder, community);
        bindStats(holder, community);
        bindInfo(holder, community);
    }

    private void bindMembership(Holder holder, Community community) {
        holder.membershipContainer.setVisibility(community.admin ? View.GONE : View.VISIBLE);
        if (community.admin) return;
        // Example: community.member is false and setMember(true) was called, so the button reads
        // leave until the next setCommunity.
        boolean member = memberOverride == null ? community.member : memberOverride;
        holder.membership.setText(member ? R.string.community_leave : R.string.community_join);
        holder.membership.setEnabled(!membershipPending);
        // member is fixed when the listener is built, but membershipPending is read at click time,
        // so a tap after setMembershipPending(true) is ignored even before the rebind disables the
        // button.
        holder.membership.setOnClickListener(v -> {
            if (!membershipPending) membershipListener.onMembershipClick(community, member);
        });
    }

    private void bindStats(Holder holder, Community community) {
        // The order of the checks below sets the column order: members, photos, topics, videos,
        // documents.
        List<TextView> visibleStats = new ArrayList<>();
        if (bindStat(holder.members, community.members, R.string.community_members_one,
                R.string.community_members_few, R.string.community_members_many)) visibleStats.add(holder.members);
        if (bindStat(holder.photos, community.photos, R.string.profile_photos_one,
                R.string.profile_photos_few, R.string.profile_photos_many)) visibleStats.add(holder.photos);
        if (bindStat(holder.topics, community.topics, R.string.community_topics_one,
                R.string.community_topics_few, R.string.community_topics_many)) visibleStats.add(holder.topics);
        if (bindStat(holder.videos, community.videos, R.string.community_videos_one,
                R.string.community_videos_few, R.string.community_videos_many)) visibleStats.add(holder.videos);
        if (bindStat(holder.documents, community.documents, R.string.community_documents_one,
                R.string.community_documents_few, R.string.community_documents_many)) visibleStats.add(holder.documents);

        // Clearing both rows detaches the stat views added by the previous bind; adding a view
        // that still has a parent would throw IllegalStateException.
        holder.primaryStats.removeAllViews();
        holder.secondaryStats.removeAllViews();
        // The first four stats go to the primary row, the rest to the expandable secondary row.
        for (int i = 0; i < visibleStats.size(); i++) {
            LinearLayout row = i < 4 ? holder.primaryStats : holder.secondaryStats;
            // Zero width with weight 1 gives every stat an equal share of its row.
            row.addView(visibleStats.get(i), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
        holder.statsDivider.setVisibility(visibleStats.isEmpty() ? View.GONE : View.VISIBLE);
        holder.primaryStats.setVisibility(visibleStats.isEmpty() ? View.GONE : View.VISIBLE);
        // With at most five stats, only the fifth can reach the secondary row, and it shows only
        // while expanded.
        holder.secondaryStats.setVisibility(visibleStats.size() > 4 && infoExpanded ? View.VISIBLE : View.GONE);
    }

    /**
     * Counts of zero or less hide the view and return false. Otherwise the view gets a bold 16dp
     * number above a label, and the method returns true so the caller places it in a row.
     */
    private boolean bindStat(TextView view, int count, int one, int few, int many) {
        if (count <= 0) {
            view.setVisibility(View.GONE);
            return false;
        }
        view.setVisibility(View.VISIBLE);
        // Russian plural forms: 1 / 2-4 / 5+ with 11-19 always taking the "many" form.
        int mod100 = Math.abs(count) % 100;
        int mod10 = mod100 % 10;
        // Examples: 3 gives mod10 3, so few; 21 gives mod100 21 and mod10 1, so one; 112 gives
        // mod100 12, so many; 25 gives mod10 5, so many.
        int resource = mod100 > 10 && mod100 < 20
                ? many
                : mod10 == 1
                ? one
                : mod10 > 1 && mod10 < 5 ? few : many;
        String valueText = String.valueOf(count);
        String fullText = view.getContext().getString(resource, count);
        // The label is the formatted text with as many leading characters removed as the number
        // has, so 12 drops two characters; this relies on the resource putting the number first,
        // and text no longer than the number is used whole.
        String labelText = fullText.length() > valueText.length()
                ? fullText.substring(valueText.length()).trim()
                : fullText;
        SpannableStringBuilder text = new SpannableStringBuilder(valueText + '\n' + labelText);
        // Passing true makes the size 16 in dp rather than pixels.
        text.setSpan(new AbsoluteSizeSpan(16, true), 0, valueText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new StyleSpan(Typeface.BOLD), 0, valueText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(text);
        return true;
    }

    private void bindInfo(Holder holder, Community community) {
        boolean hasPrimaryInfo = !TextUtils.isEmpty(community.description)
                || !TextUtils.isEmpty(community.screenName)
                || !TextUtils.isEmpty(community.site)
                || community.startDate > 0;
        // More than four counters means all five are positive, so documents sits in the secondary
        // row and the toggle must appear to reveal it even when there are no info rows.
        boolean hasExpandableContent = hasPrimaryInfo
                || (community.documents > 0 && countVisibleStats(community) > 4);
        holder.showInfo.setVisibility(hasExpandableContent ? View.VISIBLE : View.GONE);
        // The arrow points up when expanded, and the content description names the action a tap
        // would perform.
        holder.showInfo.setRotation(infoExpanded ? 180f : 0f);
        holder.showInfo.setContentDescription(holder.itemView.getContext().getString(
                infoExpanded ? R.string.profile_collapse_info : R.string.profile_expand_info));
        // The toggle flips the shared flag and rebinds item 0, so summary, secondary stats and
        // info visibility all update together.
        holder.showInfo.setOnClickListener(hasExpandableContent ? v -> {
            infoExpanded = !infoExpanded;
            notifyItemChanged(0);
        } : null);
        holder.infoDivider.setVisibility(hasPrimaryInfo && infoExpanded ? View.VISIBLE : View.GONE);
        holder.info.setVisibility(hasPrimaryInfo && infoExpanded ? View.VISIBLE : View.GONE);
        // Rows are rebuilt on every bind, so repeated toggling never duplicates them.
        holder.info.removeAllViews();
        if (!hasPrimaryInfo || !infoExpanded) return;

        Context context = holder.itemView.getContext();
        TextView title = new TextView(context);
        title.setText(R.string.community_section_info);
        title.setTextColor(ContextCompat.getColor(context, R.color.mizzle_text_secondary));
        title.setTextSize(12);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setPadding(dp(context, 16), dp(context, 12), dp(context, 16), dp(context, 2));
        holder.info.addView(title);
        addInfoRow(holder.info, R.string.community_label_description, community.description, null);
        addInfoRow(holder.info, R.string.community_label_address,
                TextUtils.isEmpty(community.screenName) ? "" : "@" + community.screenName, null);
        // Only the site row gets a URL and becomes clickable.
        addInfoRow(holder.info, R.string.profile_label_site, community.site, normalizeWebUrl(community.site));
        if (community.startDate > 0) {
            String date = DateFormat.getMediumDateFormat(context)
                    .format(new Date(community.startDate * 1000L));
            addInfoRow(holder.info, R.string.community_label_date, date, null);
        }
    }

    /**
     * Must use the same count > 0 test as bindStat so the toggle's visibility matches the number
     * of stats bindStats actually places.
     */
    private static int countVisibleStats(Community community) {
        int count = 0;
        if (community.members > 0) count++;
        if (community.photos > 0) count++;
        if (community.topics > 0) count++;
        if (community.videos > 0) count++;
        if (community.documents > 0) count++;
        return count;
    }

    /**
     * An empty value adds nothing. Otherwise the row reads "label: value" with the label in
     * secondary color; a non-empty clickableUrl turns the value link-colored and makes the row
     * open it.
     */
    private static void addInfoRow(LinearLayout parent, int labelRes, String value, String clickableUrl) {
        if (TextUtils.isEmpty(value)) return;
        Context context = parent.getContext();
        String prefix = context.getString(labelRes) + ": ";
        SpannableStringBuilder text = new SpannableStringBuilder(prefix);
        text.append(OpenVkEmoji.apply(context, value));
        text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.mizzle_text_secondary)),
                0, prefix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView row = new TextView(context);
        row.setTextColor(ContextCompat.getColor(context, R.color.mizzle_text_primary));
        if (!TextUtils.isEmpty(clickableUrl)) {
            text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.mizzle_link)),
                    prefix.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            row.setClickable(true);
            row.setFocusable(true);
            applyLinkTouchTarget(row);
            row.setOnClickListener(v -> openUrl(context, clickableUrl));
        }
        row.setText(text);
        row.setTextSize(14);
        row.setLineSpacing(dp(context, 2), 1f);
        row.setPadding(dp(context, 16), dp(context, 3), dp(context, 16), dp(context, 3));
        parent.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private static String normalizeWebUrl(String value) {
        if (TextUtils.isEmpty(value)) return null;
        Uri uri = Uri.parse(value.trim());
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) return uri.toString();
        return "https://" + value.trim();
    }

    private static void openUrl(Context context, String url) {
        // The in-app router gets the uri first and the external opener is used only when it
        // returns false; a RuntimeException from parsing or opening is swallowed, so a tap on a
        // bad link does nothing.
        try {
            Uri uri = Uri.parse(url);
            if (!OpenVkLinkRouter.open(context, uri)) ExternalLinkOpener.open(context, uri);
        } catch (RuntimeException ignored) {
        }
    }

    private static void applyLinkTouchTarget(TextView view) {
        Context context = view.getContext();
        TypedValue value = new TypedValue();
        // The theme's selectable background gives touch feedback when the attribute resolves; the
        // row is also made at least 48dp tall and vertically centered.
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true)) {
            view.setBackgroundResource(value.resourceId);
        }
        view.setMinHeight(dp(context, 48));
        view.setGravity(Gravity.CENTER_VERTICAL);
    }

    private void bindAvatar(Holder holder, Community community) {
        String url = community.avatarUrl;
        // Cancels the request this view may still hold from an earlier bind before starting a new
        // one.
        ImageRequests.cancel(holder.avatar);
        // The tag records which url the view now wants; the async callback shows its bitmap only
        // if the tag still matches.
        holder.avatar.setTag(url);
        holder.avatar.setImageResource(R.drawable.camera_200);
        holder.avatar.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(url)) return;
        // A cache hit is shown at once, without a request.
        Bitmap cached = apiClient.getCachedBitmap(url);
        if (cached != null) {
            showAvatar(holder, cached);
            return;
        }
        // The preview is requested as a 96dp square, converted to pixels.
        int avatarSizePx = dp(holder.itemView.getContext(), 96);
        ImageRequests.track(holder.avatar, apiClient.loadBitmapPreview(url, avatarSizePx, avatarSizePx, new ApiCallback<Bitmap>() {
            @Override
            public void onSuccess(Bitmap result) {
                // A rebind to another url or to the loading state changes the tag, so a late
                // result is dropped here.
                if (url.equals(holder.avatar.getTag())) showAvatar(holder, result);
            }

            @Override
            public void onFailure(ApiException error) {
            }
        }));
    }
    @Override
    public void onViewRecycled(Holder holder) {
        // Cancels every tracked image request under the recycled item's view tree.
        ImageRequests.cancelTree(holder.itemView);
        super.onViewRecycled(holder);
    }

    private static void showAvatar(Holder holder, Bitmap bitmap) {
        holder.avatar.setImageDrawable(new CircleBitmapDrawable(bitmap));
        holder.avatar.setVisibility(View.VISIBLE);
    }

    /**
     * Rounds to the nearest pixel: with density 2.75, 16 becomes 44.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public int getItemCount() {
        // The adapter always holds exactly one item, which is why every change notifies position
        // 0.
        return 1;
    }

    /**
     * View references looked up once from item_community_header; bindStats moves the five counter
     * views between primaryStats and secondaryStats on every bind.
     */
    static final class Holder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView name;
        final TextView type;
        final TextView summary;
        final ImageView showInfo;
        final View membershipContainer;
        final Button membership;
        final View statsDivider;
        final LinearLayout primaryStats;
        final LinearLayout secondaryStats;
        final TextView members;
        final TextView photos;
        final TextView topics;
        final TextView videos;
        final TextView documents;
        final View infoDivider;
        final LinearLayout info;

        Holder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.community_profile_avatar);
            name = itemView.findViewById(R.id.community_profile_name);
            type = itemView.findViewById(R.id.community_profile_type);
            summary = itemView.findViewById(R.id.community_profile_summary);
            showInfo = itemView.findViewById(R.id.community_profile_show_info);
            membershipContainer = itemView.findViewById(R.id.community_membership_container);
            membership = itemView.findViewById(R.id.community_membership_action);
            statsDivider = itemView.findViewById(R.id.community_stats_divider);
            primaryStats = itemView.findViewById(R.id.community_stats_primary);
            secondaryStats = itemView.findViewById(R.id.community_stats_secondary);
            members = itemView.findViewById(R.id.community_members);
            photos = itemView.findViewById(R.id.community_photos);
            topics = itemView.findViewById(R.id.community_topics);
            videos = itemView.findViewById(R.id.community_videos);
            documents = itemView.findViewById(R.id.community_documents);
            infoDivider = itemView.findViewById(R.id.community_info_divider);
            info = itemView.findViewById(R.id.community_info);
        }
    }
}
