/*
 * Shows friends, section headers, incoming friend requests and search results in one RecyclerView,
 * each as a Row whose type picks the layout and bind method. Callers hand over a whole new list
 * through replaceAll, which diffs it against the current rows by profile id or section title and
 * updates only what changed; refresh rebinds rows whose objects were changed in place. Taps go to
 * the Listener, and avatars come from the API client's bitmap cache or load asynchronously, with
 * the view tag keeping late results off a rebound view.
 */
package ru.oblavan.mizzle.ui.friends;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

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

final class FriendsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * These values double as RecyclerView view types, returned directly by getItemViewType.
     */
    private static final int TYPE_FRIEND = 0;
    private static final int TYPE_SECTION = 1;
    private static final int TYPE_REQUEST = 2;
    private static final int TYPE_SEARCH = 3;

    /**
     * Receives every tap; the adapter passes on the row's item and changes no state of its own.
     */
    interface Listener {
        void onFriendClick(FriendItem friend);

        void onRequestAccept(FriendRequestItem request);

        void onRequestHide(FriendRequestItem request);

        void onSearchAction(FriendItem friend);
    }

    /**
     * One list entry. Section rows carry only a title, request rows only a FriendRequestItem,
     * friend and search rows only a FriendItem; the factories keep that pairing.
     */
    static final class Row {
        final int type;
        final String section;
        final FriendItem friend;
        final FriendRequestItem request;

        private Row(int type, String section, FriendItem friend, FriendRequestItem request) {
            this.type = type;
            this.section = section;
            this.friend = friend;
            this.request = request;
        }

        static Row friend(FriendItem item) {
            return new Row(TYPE_FRIEND, null, item, null);
        }

        static Row section(String title) {
            return new Row(TYPE_SECTION, title, null, null);
        }

        static Row request(FriendRequestItem item) {
            return new Row(TYPE_REQUEST, null, null, item);
        }

        static Row search(FriendItem item) {
            return new Row(TYPE_SEARCH, null, item, null);
        }
    }

    private final OpenVkApiClient apiClient;
    private final Listener listener;
    private final List<Row> rows = new ArrayList<>();
    /**
     * Shared by every adapter instance and decoded on first need.
     */
    private static Bitmap deletedAvatar;

    FriendsAdapter(OpenVkApiClient apiClient, Listener listener) {
        this.apiClient = apiClient;
        this.listener = listener;
    }

    /**
     * The diff runs synchronously while rows still holds the old list, then rows is swapped and
     * the updates are dispatched, so RecyclerView sees the new data when notifications arrive.
     * Copying nextRows keeps later changes to the caller's list out of the adapter. Move detection
     * is off, so a reordered row is reported as a removal and an insertion.
     */
    void replaceAll(List<Row> nextRows) {
        List<Row> nextRowsCopy = new ArrayList<>(nextRows);
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return rows.size();
            }

            @Override
            public int getNewListSize() {
                return nextRowsCopy.size();
            }

            @Override
            public boolean areItemsTheSame(int oldPosition, int newPosition) {
                return sameIdentity(rows.get(oldPosition), nextRowsCopy.get(newPosition));
            }

            @Override
            public boolean areContentsTheSame(int oldPosition, int newPosition) {
                return sameContent(rows.get(oldPosition), nextRowsCopy.get(newPosition));
            }
        }, false);
        rows.clear();
        rows.addAll(nextRowsCopy);
        result.dispatchUpdatesTo(this);
    }

    /**
     * Rows match only with equal types: sections by title, all others by the profile id taken from
     * the friend or from the request's profile. Two rows lacking a profile never match.
     */
    private static boolean sameIdentity(Row oldRow, Row newRow) {
        if (oldRow.type != newRow.type) {
            return false;
        }
        if (oldRow.type == TYPE_SECTION) {
            return android.text.TextUtils.equals(oldRow.section, newRow.section);
        }
        FriendItem oldProfile = oldRow.friend != null ? oldRow.friend
                : oldRow.request == null ? null : oldRow.request.profile;
        FriendItem newProfile = newRow.friend != null ? newRow.friend
                : newRow.request == null ? null : newRow.request.profile;
        return oldProfile != null && newProfile != null && oldProfile.id == newProfile.id;
    }

    /**
     * Compares every profile field the bind methods show, plus friendStatus and, for request rows,
     * the busy flag. When the same FriendItem or request object sits in both lists it is compared
     * with itself, so an in-place change is not seen here; refresh covers that case.
     */
    private static boolean sameContent(Row oldRow, Row newRow) {
        if (!sameIdentity(oldRow, newRow)) {
            return false;
        }
        if (oldRow.type == TYPE_SECTION) {
            return true;
        }
        FriendItem oldProfile = oldRow.friend != null ? oldRow.friend
                : oldRow.request == null ? null : oldRow.request.profile;
        FriendItem newProfile = newRow.friend != null ? newRow.friend
                : newRow.request == null ? null : newRow.request.profile;
        if (oldProfile == null || newProfile == null) {
            return false;
        }
        boolean profileSame = android.text.TextUtils.equals(oldProfile.name, newProfile.name)
                && android.text.TextUtils.equals(oldProfile.avatarUrl, newProfile.avatarUrl)
                && android.text.TextUtils.equals(oldProfile.status, newProfile.status)
                && android.text.TextUtils.equals(oldProfile.screenName, newProfile.screenName)
                && oldProfile.online == newProfile.online
                && oldProfile.verified == newProfile.verified
                && oldProfile.deactivated == newProfile.deactivated
                && oldProfile.friendStatus == newProfile.friendStatus;
        if (!profileSame || oldRow.type != TYPE_REQUEST) {
            return profileSame;
        }
        return oldRow.request.busy == newRow.request.busy;
    }

    /**
     * Scans every row, since one profile id can appear in several, and notifies each match so it
     * rebinds from its current, possibly mutated, objects.
     */
    void refresh(long profileId) {
        for (int index = 0; index < rows.size(); index++) {
            Row row = rows.get(index);
            FriendItem profile = row.friend != null ? row.friend
                    : row.request == null ? null : row.request.profile;
            if (profile != null && profile.id == profileId) {
                notifyItemChanged(index);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position).type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_SECTION) {
            return new SectionHolder(inflater.inflate(R.layout.item_friend_section, parent, false));
        }
        if (viewType == TYPE_REQUEST) {
            return new RequestHolder(inflater.inflate(R.layout.item_friend_request, parent, false));
        }
        if (viewType == TYPE_SEARCH) {
            return new SearchHolder(inflater.inflate(R.layout.item_friend_search, parent, false));
        }
        return new FriendHolder(inflater.inflate(R.layout.item_friend, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Row row = rows.get(position);
        if (holder instanceof SectionHolder) {
            ((SectionHolder) holder).title.setText(row.section);
        } else if (holder instanceof RequestHolder) {
            bindRequest((RequestHolder) holder, row.request);
        } else if (holder instanceof SearchHolder) {
            bindSearch((SearchHolder) holder, row.friend);
        } else {
            bindFriend((FriendHolder) holder, row.friend);
        }
    }

    /**
     * The online indicator shows only for online users who are not deactivated, while the
     * secondary text colour follows online alone.
     */
    private void bindFriend(FriendHolder holder, FriendItem friend) {
        holder.name.setText(OpenVkEmoji.apply(holder.itemView.getContext(), displayName(holder, friend)));
        VerifiedBadge.apply(holder.name, friend.verified,
                ContextCompat.getColor(holder.itemView.getContext(), R.color.mizzle_link));
        holder.secondary.setText(OpenVkEmoji.apply(holder.itemView.getContext(), friend.secondaryText(
                holder.itemView.getContext().getString(R.string.friends_online),
                holder.itemView.getContext().getString(R.string.friends_offline))));
        holder.secondary.setTextColor(ContextCompat.getColor(holder.itemView.getContext(),
                friend.online ? R.color.mizzle_primary : R.color.mizzle_text_secondary));
        holder.online.setVisibility(friend.online && !friend.deactivated ? View.VISIBLE : View.GONE);
        // Listeners are set on every bind, so a reused view never keeps an earlier friend's click.
        holder.itemView.setOnClickListener(view -> listener.onFriendClick(friend));
        bindAvatar(holder.avatar, friend);
    }

    private void bindRequest(RequestHolder holder, FriendRequestItem request) {
        FriendItem friend = request.profile;
        holder.name.setText(OpenVkEmoji.apply(holder.itemView.getContext(), displayName(holder, friend)));
        VerifiedBadge.apply(holder.name, friend.verified,
                ContextCompat.getColor(holder.itemView.getContext(), R.color.mizzle_link));
        // An empty status is replaced by the incoming-request label.
        String status = TextUtils.isEmpty(friend.status)
                ? holder.itemView.getContext().getString(R.string.friends_incoming_request) : friend.status;
        holder.secondary.setText(OpenVkEmoji.apply(holder.itemView.getContext(), status));
        // While busy the buttons become INVISIBLE, keeping their layout space, and the progress
        // bar appears; otherwise the progress bar is GONE.
        holder.actions.setVisibility(request.busy ? View.INVISIBLE : View.VISIBLE);
        holder.progress.setVisibility(request.busy ? View.VISIBLE : View.GONE);
        holder.accept.setOnClickListener(view -> listener.onRequestAccept(request));
        holder.hide.setOnClickListener(view -> listener.onRequestHide(request));
        holder.itemView.setOnClickListener(view -> listener.onFriendClick(friend));
        bindAvatar(holder.avatar, friend);
    }

    private void bindSearch(SearchHolder holder, FriendItem friend) {
        holder.name.setText(OpenVkEmoji.apply(holder.itemView.getContext(), displayName(holder, friend)));
        VerifiedBadge.apply(holder.name, friend.verified,
                ContextCompat.getColor(holder.itemView.getContext(), R.color.mizzle_link));
        holder.secondary.setText(OpenVkEmoji.apply(holder.itemView.getContext(), friend.secondaryText(
                holder.itemView.getContext().getString(R.string.friends_online),
                holder.itemView.getContext().getString(R.string.friends_offline))));
        int actionText;
        boolean actionEnabled;
        // friendStatus 1 offers accept, 2 and 3 show a disabled outgoing or already-added label,
        // and 0 or any other value offers add. A disabled button is dimmed to 55% opacity and
        // loses its click listener.
        switch (friend.friendStatus) {
            case 1:
                actionText = R.string.friends_accept;
                actionEnabled = true;
                break;
            case 2:
                actionText = R.string.friends_outgoing_request;
                actionEnabled = false;
                break;
            case 3:
                actionText = R.string.friends_already_added;
                actionEnabled = false;
                break;
            default:
                actionText = R.string.friends_add;
                actionEnabled = true;
                break;
        }
        holder.action.setText(actionText);
        holder.action.setEnabled(actionEnabled);
        holder.action.setAlpha(actionEnabled ? 1f : 0.55f);
        holder.action.setOnClickListener(actionEnabled ? view -> listener.onSearchAction(friend) : null);
        holder.itemView.setOnClickListener(view -> listener.onFriendClick(friend));
        bindAvatar(holder.avatar, friend);
    }

    /**
     * Falls back to the loading text while the name is empty.
     */
    private String displayName(RecyclerView.ViewHolder holder, FriendItem friend) {
        return TextUtils.isEmpty(friend.name)
                ? holder.itemView.getContext().getString(R.string.loading) : friend.name;
    }

    /**
     * Cancels any request still tracked on this view and stores the new url as its tag first, so a
     * bitmap arriving later for an earlier friend is dropped by showAvatar. Deactivated users get
     * the banned image whatever their url; others see the camera placeholder until the cached or
     * loaded bitmap replaces it, and a failed load keeps the placeholder.
     */
    private void bindAvatar(ImageView avatar, FriendItem friend) {
        final String url = friend.avatarUrl;
        ImageRequests.cancel(avatar);
        avatar.setTag(url);
        if (friend.deactivated) {
            // If decoding fails the plain resource is used instead.
            Bitmap bitmap = getDeletedAvatar(avatar);
            if (bitmap != null) {
                avatar.setImageDrawable(new CircleBitmapDrawable(bitmap));
            } else {
                avatar.setImageResource(R.drawable.banned);
            }
            return;
        }
        avatar.setImageResource(R.drawable.camera_200);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Bitmap cached = apiClient.getCachedBitmap(url);
        if (cached != null) {
            showAvatar(avatar, url, cached);
            return;
        }
        // The returned request is tracked on the view so cancel and cancelTree can stop it.
        ImageRequests.track(avatar, apiClient.loadBitmap(url, new ApiCallback<Bitmap>() {
            @Override
            public void onSuccess(Bitmap value) {
                showAvatar(avatar, url, value);
            }

            @Override
            public void onFailure(ApiException exception) {
            }
        }));
    }

    /**
     * The tag check skips bitmaps for a url this view no longer shows, for example after it was
     * rebound to another friend while the load was running.
     */
    private void showAvatar(ImageView avatar, String url, Bitmap value) {
        if (url.equals(avatar.getTag())) {
            avatar.setImageDrawable(new CircleBitmapDrawable(value));
        }
    }

    /**
     * Decodes the banned image at 1/8 width and height, so 1/64 of the pixels, in RGB_565 at two
     * bytes per pixel. A failed decode leaves the field null, so the next call tries again.
     */
    private static Bitmap getDeletedAvatar(ImageView avatar) {
        if (deletedAvatar == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 8;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            deletedAvatar = BitmapFactory.decodeResource(avatar.getResources(), R.drawable.banned, options);
        }
        return deletedAvatar;
    }

    /**
     * Cancels image requests anywhere under the recycled row before it is reused.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        ImageRequests.cancelTree(holder.itemView);
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    /**
     * Holders look up their views once per inflated layout; the bind methods only set content and
     * listeners.
     */
    static final class SectionHolder extends RecyclerView.ViewHolder {
        final TextView title;

        SectionHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.friend_section_title);
        }
    }

    static final class FriendHolder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView name;
        final TextView secondary;
        final View online;

        FriendHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.friend_avatar);
            name = itemView.findViewById(R.id.friend_name);
            secondary = itemView.findViewById(R.id.friend_secondary);
            online = itemView.findViewById(R.id.friend_online);
        }
    }

    /**
     * bindRequest shows either actions or progress, chosen by the request's busy flag.
     */
    static final class RequestHolder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView name;
        final TextView secondary;
        final View actions;
        final Button accept;
        final Button hide;
        final ProgressBar progress;

        RequestHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.friend_request_avatar);
            name = itemView.findViewById(R.id.friend_request_name);
            secondary = itemView.findViewById(R.id.friend_request_secondary);
            actions = itemView.findViewById(R.id.friend_request_actions);
            accept = itemView.findViewById(R.id.friend_request_accept);
            hide = itemView.findViewById(R.id.friend_request_hide);
            progress = itemView.findViewById(R.id.friend_request_progress);
        }
    }

    /**
     * action's label and enabled state come from friendStatus in bindSearch.
     */
    static final class SearchHolder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView name;
        final TextView secondary;
        final TextView action;

        SearchHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.friend_search_avatar);
            name = itemView.findViewById(R.id.friend_search_name);
            secondary = itemView.findViewById(R.id.friend_search_secondary);
            action = itemView.findViewById(R.id.friend_search_action);
        }
    }
}
