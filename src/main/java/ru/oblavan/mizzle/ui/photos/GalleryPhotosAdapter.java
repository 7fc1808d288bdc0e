/*
 * Feeds the album grid one list of rows: an optional description header at position 0, then one
 * cell per photo, then an optional loading row at the end. Photo positions are offset by
 * headerCount(), which depends on the description. setDescription sends no change notification, so
 * it must run before rows are added. replaceAll, appendAll and setLoadingMore keep notifications
 * in step with that layout. Binding loads thumbnails from the API client's cache or through an
 * async request tracked on the view, and a click hands the whole photo list to the listener as
 * viewer items.
 */
package ru.oblavan.mizzle.ui.photos;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.oblavan.mizzle.R;
import ru.oblavan.mizzle.data.api.ApiCallback;
import ru.oblavan.mizzle.data.api.ApiException;
import ru.oblavan.mizzle.data.api.OpenVkApiClient;
import ru.oblavan.mizzle.ui.ImageRequests;
import ru.oblavan.mizzle.ui.photo.PhotoViewerItem;

final class GalleryPhotosAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_PHOTO = 0;
    private static final int TYPE_DESCRIPTION = 1;
    private static final int TYPE_LOADING = 2;

    private final OpenVkApiClient apiClient;
    private final Listener listener;
    private final List<GalleryPhoto> photos = new ArrayList<>();
    /**
     * True while the trailing loading row is part of the item count.
     */
    private boolean loadingMore;
    private String authorName = "", authorPhotoUrl = "", description = "";

    private boolean hasDescription() {
        return !TextUtils.isEmpty(description);
    }

    private int headerCount() {
        return hasDescription() ? 1 : 0;
    }

    GalleryPhotosAdapter(OpenVkApiClient apiClient, Listener listener) {
        this.apiClient = apiClient;
        this.listener = listener;
    }

    void setAuthor(String name, String photoUrl) {
        authorName = name;
        authorPhotoUrl = photoUrl;
    }

    void setDescription(String description) {
        this.description = description == null ? "" : description.trim();
    }

    /**
     * Notifies removal of the old range and insertion of the new one instead of a full refresh.
     * For example, with a header, replacing 60 old photos by 45 removes positions 1 to 60 and
     * inserts 1 to 45; an empty range is not notified.
     */
    void replaceAll(List<GalleryPhoto> values) {
        int prefix = headerCount();
        int oldSize = photos.size();
        photos.clear();
        photos.addAll(values);
        if (oldSize > 0) notifyItemRangeRemoved(prefix, oldSize);
        if (!values.isEmpty()) notifyItemRangeInserted(prefix, values.size());
    }

    /**
     * Inserts right after the last photo, so if the loading row is still shown the new cells land
     * before it.
     */
    void appendAll(List<GalleryPhoto> values) {
        int start = headerCount() + photos.size();
        photos.addAll(values);
        notifyItemRangeInserted(start, values.size());
    }

    /**
     * A repeated call with the same value does nothing. The flag is set before the insert
     * notification, so getItemCount() already counts the row. The removed position is read before
     * the flag is cleared, so both notifications point at the last row: a header plus 60 photos
     * puts the row at 61.
     */
    void setLoadingMore(boolean loadingMore) {
        if (this.loadingMore == loadingMore) return;

        if (loadingMore) {
            this.loadingMore = true;
            notifyItemInserted(getItemCount() - 1);
        } else {
            int position = getItemCount() - 1;
            this.loadingMore = false;
            notifyItemRemoved(position);
        }
    }

    int getPhotoCount() {
        return photos.size();
    }

    /**
     * True from headerCount() up to but not including headerCount() plus the photo count. The grid
     * uses this to give photos one column and every other row the full width.
     */
    boolean isPhotoPosition(int position) {
        return position >= headerCount() && position < headerCount() + photos.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_DESCRIPTION) {
            return new DescriptionHolder(
                    inflater.inflate(R.layout.item_album_description, parent, false)
            );
        }
        if (viewType == TYPE_LOADING) {
            return new LoadingHolder(
                    inflater.inflate(R.layout.item_feed_loading, parent, false)
            );
        }

        return new Holder(inflater.inflate(R.layout.item_gallery_photo, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof DescriptionHolder) {
            ((DescriptionHolder) viewHolder).text.setText(description);
            return;
        }
        if (!(viewHolder instanceof Holder)) return;

        Holder holder = (Holder) viewHolder;
        GalleryPhoto photo = photos.get(position - headerCount());
        String url = photo.getThumbnailUrl();

        // Cancels any request still running for this reused view and tags it with the new URL
        // before clearing it, so a late bitmap for the old photo fails the tag check in onSuccess.
        ImageRequests.cancel(holder.image);
        holder.image.setTag(url);
        holder.image.setImageDrawable(null);
        holder.image.setOnClickListener(view -> {
            // The position is read at click time because rows may have moved since binding;
            // NO_POSITION means the row is not currently placed, and the click is ignored. The
            // whole list is converted on every click so the viewer can page through all loaded
            // photos, with the index shifted past the header.
            int adapterPosition = holder.getAdapterPosition();
            if (adapterPosition == RecyclerView.NO_POSITION) return;

            int photoPosition = adapterPosition - headerCount();
            ArrayList<PhotoViewerItem> items = new ArrayList<>();
            for (GalleryPhoto item : photos) {
                items.add(item.toViewerItem(authorName, authorPhotoUrl));
            }
            listener.onPhotoClick(items, photoPosition, view);
        });

        // An empty URL leaves the cell blank but still clickable.
        if (TextUtils.isEmpty(url)) return;

        // A cached bitmap is shown synchronously and no request is started.
        Bitmap cached = apiClient.getCachedBitmap(url);
        if (cached != null) {
            holder.image.setImageBitmap(cached);
            return;
        }

        // Tracking ties the request to the view so cancel and cancelTree can stop it; a failed
        // load leaves the cell empty.
        ImageRequests.track(holder.image, apiClient.loadBitmap(url, new ApiCallback<Bitmap>() {
            @Override
            public void onSuccess(Bitmap value) {
                // The view may have been rebound to another photo meanwhile.
                if (url.equals(holder.image.getTag())) holder.image.setImageBitmap(value);
            }

            @Override
            public void onFailure(ApiException exception) {
            }
        }));
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        // Cancels image requests for the whole recycled row so they do not outlive its binding.
        ImageRequests.cancelTree(holder.itemView);
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return headerCount() + photos.size() + (loadingMore ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (hasDescription() && position == 0) return TYPE_DESCRIPTION;
        if (isPhotoPosition(position)) return TYPE_PHOTO;
        // Any position that is neither the header nor a photo is treated as the loading row.
        return TYPE_LOADING;
    }

    static final class Holder extends RecyclerView.ViewHolder {
        final ImageView image;

        Holder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.gallery_photo);
        }
    }

    static final class DescriptionHolder extends RecyclerView.ViewHolder {
        final TextView text;
        DescriptionHolder(@NonNull View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.album_description);
        }
    }

    static final class LoadingHolder extends RecyclerView.ViewHolder {
        LoadingHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Receives a fresh list of viewer items, the clicked index within it and the clicked view.
     */
    interface Listener {
        void onPhotoClick(ArrayList<PhotoViewerItem> photos, int position, View preview);
    }
}
