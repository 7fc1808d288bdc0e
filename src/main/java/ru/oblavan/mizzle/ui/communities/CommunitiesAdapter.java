/*
 * RecyclerView adapter for a community list mixing section title rows with community rows, keyed
 * by view type. replaceAll() diffs the new rows against the current ones so only changed rows are
 * rebound. A community row shows its name with emoji and a verified badge, a member count whose
 * wording depends on the number's ending, and an avatar. Avatars load asynchronously: the image
 * view's tag holds the expected URL, late results for another URL are dropped, and requests are
 * cancelled when a view is rebound or recycled.
 */
package ru.oblavan.mizzle.ui.communities;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.oblavan.mizzle.R;
import ru.oblavan.mizzle.data.api.ApiCallback;
import ru.oblavan.mizzle.data.api.ApiException;
import ru.oblavan.mizzle.data.api.OpenVkApiClient;
import ru.oblavan.mizzle.ui.CircleBitmapDrawable;
import ru.oblavan.mizzle.ui.ImageRequests;
import ru.oblavan.mizzle.ui.VerifiedBadge;
import ru.oblavan.mizzle.ui.emoji.OpenVkEmoji;

final class CommunitiesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_SECTION = 1;
    private static final int TYPE_COMMUNITY = 0;

    /**
     * Receives the community of whichever row was tapped.
     */
    interface Listener {
        void onCommunityClick(Community community);
    }

    private final OpenVkApiClient apiClient;
    private final Listener listener;
    private final List<Row> rows = new ArrayList<>();

    CommunitiesAdapter(OpenVkApiClient apiClient, Listener listener) {
        this.apiClient = apiClient;
        this.listener = listener;
    }

    /**
     * The diff reads the old rows, so it runs before the list is swapped, and updates are
     * dispatched only after the swap. Copying the input keeps later changes to the caller's list
     * out of the adapter. Moves are not detected.
     */
    void replaceAll(List<Row> newRows) {
        List<Row> next = new ArrayList<>(newRows);
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override public int getOldListSize() { return rows.size(); }
            @Override public int getNewListSize() { return next.size(); }
            @Override public boolean areItemsTheSame(int oldPos, int newPos) {
                return sameIdentity(rows.get(oldPos), next.get(newPos));
            }
            @Override public boolean areContentsTheSame(int oldPos, int newPos) {
                return sameContent(rows.get(oldPos), next.get(newPos));
            }
        }, false);
        rows.clear();
        rows.addAll(next);
        result.dispatchUpdatesTo(this);
    }

    /**
     * Sections match by title and communities by id; a row without a community never matches.
     */
    private static boolean sameIdentity(Row left, Row right) {
        if (left.type != right.type) return false;
        if (left.type == TYPE_SECTION) return TextUtils.equals(left.section, right.section);
        return left.community != null && right.community != null && left.community.id == right.community.id;
    }

    /**
     * Same-titled sections have nothing else to compare; communities are compared on every
     * displayed or stored field.
     */
    private static boolean sameContent(Row left, Row right) {
        if (!sameIdentity(left, right)) return false;
        if (left.type == TYPE_SECTION) return true;
        Community a = left.community;
        Community b = right.community;
        return TextUtils.equals(a.name, b.name) && TextUtils.equals(a.screenName, b.screenName)
                && TextUtils.equals(a.avatarUrl, b.avatarUrl) && TextUtils.equals(a.description, b.description)
                && TextUtils.equals(a.site, b.site) && TextUtils.equals(a.type, b.type)
                && a.members == b.members && a.verified == b.verified
                && a.member == b.member && a.admin == b.admin;
    }

    /**
     * A row's type doubles as its view type.
     */
    @Override public int getItemViewType(int position) { return rows.get(position).type; }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_SECTION) {
            return new SectionHolder(inflater.inflate(R.layout.item_friend_section, parent, false));
        }
        return new CommunityHolder(inflater.inflate(R.layout.item_community, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Row row = rows.get(position);
        // Holder type follows the view type chosen in onCreateViewHolder, so section rows always
        // get a SectionHolder.
        if (holder instanceof SectionHolder) {
            ((SectionHolder) holder).title.setText(row.section);
            return;
        }
        bindCommunity((CommunityHolder) holder, row.community);
    }

    private void bindCommunity(CommunityHolder holder, Community community) {
        holder.name.setText(OpenVkEmoji.apply(holder.itemView.getContext(), community.name));
        VerifiedBadge.apply(holder.name, community.verified,
                ContextCompat.getColor(holder.itemView.getContext(), R.color.mizzle_link));
        holder.secondary.setText(secondaryText(holder.itemView, community));
        // The listener gets the community bound here, and rebinding replaces the handler along
        // with it.
        holder.itemView.setOnClickListener(v -> listener.onCommunityClick(community));
        bindAvatar(holder, community);
    }

    /**
     * With no positive member count the label shows the type instead: "event" gives the event
     * string, any other type the group string.
     */
    private static String secondaryText(View itemView, Community community) {
        if (community.members <= 0) {
            return itemView.getContext().getString(TYPE_EVENT.equals(community.type)
                    ? R.string.community_type_event : R.string.community_type_group);
        }
        // The plural form follows the last two digits: 21 gives one, 11 and 112 give many (last
        // two digits 11 to 14), and 23 and 1004 give few.
        int mod100 = Math.abs(community.members) % 100;
        int mod10 = mod100 % 10;
        int word = mod10 == 1 && mod100 != 11 ? R.string.community_members_one
                : mod10 >= 2 && mod10 <= 4 && (mod100 < 12 || mod100 > 14)
                        ? R.string.community_members_few
                : R.string.community_members_many;
        // The full member count, not the reduced mod100, is passed as the format argument.
        return itemView.getContext().getString(word, community.members);
    }

    /**
     * The only community type value that selects the event label.
     */
    private static final String TYPE_EVENT = "event";

    private void bindAvatar(CommunityHolder holder, Community community) {
        String url = community.avatarUrl;
        // Any request still running for the previous row is cancelled before the view is reused.
        ImageRequests.cancel(holder.avatar);
        holder.avatar.setTag(url);
        holder.avatar.setImageResource(R.drawable.camera_200);
        // An empty URL leaves the placeholder in place and starts nothing.
        if (TextUtils.isEmpty(url)) return;
        Bitmap cached = apiClient.getCachedBitmap(url);
        if (cached != null) { showAvatar(holder, url, cached); return; }
        // The request is tracked on the view so that rebinding or recycling can cancel it.
        ImageRequests.track(holder.avatar, apiClient.loadBitmap(url, new ApiCallback<Bitmap>() {
            @Override public void onSuccess(Bitmap result) { showAvatar(holder, url, result); }
            @Override public void onFailure(ApiException exception) {}
        }));
    }

    private static void showAvatar(CommunityHolder holder, String url, Bitmap bitmap) {
        // A bitmap arriving after the holder moved to another URL is dropped.
        if (!url.equals(holder.avatar.getTag())) return;
        holder.avatar.setImageDrawable(new CircleBitmapDrawable(bitmap));
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        if (holder instanceof CommunityHolder) {
            CommunityHolder communityHolder = (CommunityHolder) holder;
            ImageRequests.cancel(communityHolder.avatar);
            communityHolder.avatar.setImageResource(R.drawable.camera_200);
            // Clearing the tag makes any result still in flight fail the URL check.
            communityHolder.avatar.setTag(null);
        }
        super.onViewRecycled(holder);
    }

    @Override public int getItemCount() { return rows.size(); }

    /**
     * A row holds either a section title or a community, with the other field null; the factories
     * are the only way to build one.
     */
    static final class Row {
        final int type;
        final String section;
        final Community community;

        private Row(int type, String section, Community community) {
            this.type = type; this.section = section; this.community = community;
        }

        static Row section(String value) { return new Row(TYPE_SECTION, value, null); }
        static Row community(Community value) { return new Row(TYPE_COMMUNITY, null, value); }
    }

    /**
     * Section titles reuse the friend list's section layout.
     */
    static final class SectionHolder extends RecyclerView.ViewHolder {
        final TextView title;
        SectionHolder(View view) {
            super(view);
            title = view.findViewById(R.id.friend_section_title);
        }
    }

    static final class CommunityHolder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView name;
        final TextView secondary;

        CommunityHolder(View view) {
            super(view);
            avatar = view.findViewById(R.id.community_avatar);
            name = view.findViewById(R.id.community_name);
            secondary = view.findViewById(R.id.community_summary);
        }
    }
}
