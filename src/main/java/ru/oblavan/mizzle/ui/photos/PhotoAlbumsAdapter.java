/*
 * Shows photo albums as rows with a title, a photo count in Russian plural form and a cover image,
 * and forwards taps on a row to the Listener. replaceAll diffs the current list against a new one,
 * matching albums by owner id plus album id and rebinding only rows whose size, title, cover URL
 * or description changed. Covers come from the client's bitmap cache when present, otherwise from
 * a tracked network load. The URL stored in the ImageView's tag marks which cover a view currently
 * wants, so late results for a rebound or recycled view are dropped.
 */
package ru.oblavan.mizzle.ui.photos;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.oblavan.mizzle.R;
import ru.oblavan.mizzle.data.api.ApiCallback;
import ru.oblavan.mizzle.data.api.ApiException;
import ru.oblavan.mizzle.data.api.OpenVkApiClient;
import ru.oblavan.mizzle.ui.ImageRequests;

final class PhotoAlbumsAdapter extends RecyclerView.Adapter<PhotoAlbumsAdapter.Holder> {

    /**
     * Receives the exact PhotoAlbum bound to the tapped row; it is fixed in the constructor and
     * called on every click.
     */
    interface Listener {
        void onAlbumClick(PhotoAlbum album);
    }

    private final OpenVkApiClient apiClient;
    private final Listener listener;
    private final List<PhotoAlbum> albums = new ArrayList<>();

    PhotoAlbumsAdapter(OpenVkApiClient apiClient, Listener listener) {
        this.apiClient = apiClient;
        this.listener = listener;
    }

    /**
     * Both lists are snapshotted so the diff compares fixed data. albums is swapped before
     * dispatchUpdatesTo so getItemCount and onBindViewHolder already see the new items when
     * RecyclerView reacts to the notifications.
     */
    void replaceAll(List<PhotoAlbum> values) {
        List<PhotoAlbum> oldValues = new ArrayList<>(albums);
        List<PhotoAlbum> newValues = new ArrayList<>(values);
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override public int getOldListSize() { return oldValues.size(); }
            @Override public int getNewListSize() { return newValues.size(); }

            @Override
            public boolean areItemsTheSame(int oldPosition, int newPosition) {
                PhotoAlbum oldItem = oldValues.get(oldPosition);
                PhotoAlbum newItem = newValues.get(newPosition);
                // An album keeps its row while owner and id match; getId() of the old item must be
                // non-null because equals is called on it.
                return oldItem.getOwnerId() == newItem.getOwnerId() && oldItem.getId().equals(newItem.getId());
            }

            @Override
            public boolean areContentsTheSame(int oldPosition, int newPosition) {
                PhotoAlbum oldItem = oldValues.get(oldPosition);
                PhotoAlbum newItem = newValues.get(newPosition);
                // Any difference in these four fields rebinds the row; TextUtils.equals counts two
                // nulls as equal.
                return oldItem.getSize() == newItem.getSize()
                        && TextUtils.equals(oldItem.getTitle(), newItem.getTitle())
                        && TextUtils.equals(oldItem.getCoverUrl(), newItem.getCoverUrl())
                        && TextUtils.equals(oldItem.getDescription(), newItem.getDescription());
            }
        });
        albums.clear();
        albums.addAll(newValues);
        diff.dispatchUpdatesTo(this);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_photo_album, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        PhotoAlbum album = albums.get(position);
        holder.title.setText(album.getTitle());
        holder.count.setText(formatPhotoCount(holder.itemView, album.getSize()));
        holder.itemView.setOnClickListener(view -> listener.onAlbumClick(album));
        bindCover(holder.cover, album.getCoverUrl());
    }

    /**
     * The previous request is cancelled, the tag updated and the image cleared first, so a reused
     * view never shows the last album's cover. A null or empty URL leaves it blank. A cache hit is
     * set synchronously; otherwise the load is registered with ImageRequests so a later cancel can
     * stop it.
     */
    private void bindCover(ImageView image, String url) {
        ImageRequests.cancel(image);
        image.setTag(url);
        image.setImageDrawable(null);
        if (TextUtils.isEmpty(url)) return;
        Bitmap cached = apiClient.getCachedBitmap(url);
        if (cached != null) {
            image.setImageBitmap(cached);
            return;
        }
        ImageRequests.track(image, apiClient.loadBitmap(url, new ApiCallback<Bitmap>() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                // The view may have been rebound to another album meanwhile
                if (url.equals(image.getTag())) image.setImageBitmap(bitmap);
            }

            // A failed load leaves the view empty, since it was cleared before the request.
            @Override public void onFailure(ApiException exception) { }
        }));
    }

    @Override
    public void onViewRecycled(Holder holder) {
        // The same reset as bindCover: the pending load is cancelled, and a null tag makes any
        // success that still arrives fail the URL check.
        ImageRequests.cancel(holder.cover);
        holder.cover.setTag(null);
        holder.cover.setImageDrawable(null);
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    // Picks the Russian plural form (one / few / many) for the photo count
    private static String formatPhotoCount(View view, int count) {
        int absolute = Math.abs(count);
        int mod100 = absolute % 100;
        int mod10 = mod100 % 10;
        int textRes = mod10 == 1 && mod100 != 11
                ? R.string.album_photos_one
                : (mod10 >= 2 && mod10 <= 4 && (mod100 < 12 || mod100 > 14)
                ? R.string.album_photos_few
                : R.string.album_photos_many);
        return view.getContext().getString(textRes, count);
    }

    /**
     * Looks up the three child views once per inflated row so binding avoids repeated
     * findViewById.
     */
    static final class Holder extends RecyclerView.ViewHolder {
        final ImageView cover;
        final TextView title;
        final TextView count;

        Holder(View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.album_cover);
            title = itemView.findViewById(R.id.album_title);
            count = itemView.findViewById(R.id.album_count);
        }
    }
}
