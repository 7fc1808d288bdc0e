/*
 * Drives the photo screens under Robolectric: the albums grid in MainActivity,
 * PhotoAlbumActivity's square thumbnail grid, and PhotoViewerActivity's counts, likes and
 * save-original action. It also covers the navigation panel opened by a right swipe. A tap that
 * starts an activity is caught with getNextStartedActivity, and that screen is built from the very
 * intent the app sent. Asynchronous loads are awaited with waitUntil. Error paths are reached by
 * stopping the server mid-test. The static helpers at the end are shared with other test classes,
 * so changing their waits or signatures affects those tests too.
 */
package ru.oblavan.mizzle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.oblavan.mizzle.data.session.AccountStore;
import ru.oblavan.mizzle.ui.CircleBitmapDrawable;
import ru.oblavan.mizzle.ui.MainActivity;
import ru.oblavan.mizzle.ui.photo.PhotoViewerActivity;
import ru.oblavan.mizzle.ui.photo.PhotoViewerItem;
import ru.oblavan.mizzle.ui.photos.PhotoAlbumActivity;
import ru.oblavan.mizzle.ui.photos.SquareImageView;

/** Albums, the photo viewer, saving a photo and the swipe-open navigation panel. */
@Config(qualifiers = "w411dp-h891dp")
public class PhotoJobsTest extends AppTestBase {

    /**
     * Anna has two albums: Summer 2024 with 5 photos and Wall photos with 3.
     */
    @Test
    public void photosListsTheAlbumsAndAnAlbumOpensAsASquareGrid() {
        MainActivity main = signIn("anna", "anna-pass");
        main.findViewById(R.id.navigation_photos).performClick();
        RecyclerView albums = waitForRows(main, R.id.albums_list, 2);
        // The albums list uses a two-column GridLayoutManager, so both albums share a row and the
        // same top edge.
        assertEquals(2, ((GridLayoutManager) albums.getLayoutManager()).getSpanCount());
        View summer = albums.getChildAt(0);
        View wall = albums.getChildAt(1);
        assertEquals("Summer 2024", text(summer, R.id.album_title));
        assertEquals("5 photos", text(summer, R.id.album_count));
        assertEquals("Wall photos", text(wall, R.id.album_title));
        assertEquals("3 photos", text(wall, R.id.album_count));
        assertEquals("two columns", summer.getTop(), wall.getTop());
        waitUntil("the album covers", () -> hasImage(summer.findViewById(R.id.album_cover))
                && hasImage(wall.findViewById(R.id.album_cover)));

        PhotoAlbumActivity album = openAlbum(main, "Summer 2024");
        assertEquals("Summer 2024", ((Toolbar) album.findViewById(R.id.album_toolbar)).getTitle());
        RecyclerView grid = album.findViewById(R.id.album_grid);
        // Position 0 of the album grid is the description text, not a photo, which is why cells
        // filters it out.
        assertEquals("Holidays by the sea", ((TextView) grid.getChildAt(0)).getText().toString());
        List<View> cells = cells(grid);
        // There are 5 thumbnails, matching the album's 5 photos.
        assertEquals(5, cells.size());
        for (View cell : cells) {
            assertTrue(cell.getMeasuredWidth() > 100);
            assertEquals("square thumbnail", cell.getMeasuredWidth(), cell.getMeasuredHeight());
        }
        // Cells 0 and 2 share a top edge, so three fit in a row. Cell 3 starts a new row below.
        assertEquals("three columns", cells.get(0).getTop(), cells.get(2).getTop());
        // Columns count from the row's start under the description, so the outer edges take no gap.
        assertEquals(0, grid.getLayoutManager().getLeftDecorationWidth(cells.get(0)));
        assertEquals(0, grid.getLayoutManager().getRightDecorationWidth(cells.get(2)));
        assertTrue(cells.get(3).getTop() > cells.get(0).getTop());
        waitUntil("the thumbnails", () -> cells.stream().allMatch(c -> hasImage((ImageView) c)));

        // The owner's name and avatar travel with the photos into the viewer.
        PhotoViewerItem first = viewerItems(viewerIntent(album, 0)).get(0);
        assertEquals("Anna Orlova", first.getAuthorName());
        // The avatar URL is resolved against the server's base URL.
        assertEquals(server.baseUrl() + "/img/u1_200.png", first.getAuthorPhotoUrl());
    }

    @Test
    public void anAccountWithoutAlbumsSeesTheEmptyTextThenTheLoadError() {
        // The bulk account has no albums and maybe no feed rows, so sign-in waits only for the
        // feed screen.
        MainActivity bulk = signInWithoutFeed("bulk", "bulk-pass");
        bulk.findViewById(R.id.navigation_photos).performClick();
        // The empty view shows albums_empty, and albumsEmptyText reads it only while visible.
        waitUntil("the empty albums text", () -> bulk.getString(R.string.albums_empty).equals(albumsEmptyText(bulk)));

        // With the server stopped, reopening Photos must put the load error in the empty view and
        // also show it as visible text.
        server.stop();
        bulk.findViewById(R.id.navigation_photos).performClick();
        waitUntil("the albums load error", () -> bulk.getString(R.string.albums_load_error).equals(albumsEmptyText(bulk)));
        assertTrue(shows(bulk, bulk.getString(R.string.albums_load_error)));
    }

    @Test
    public void albumsKeepWhatTheyShowWhenTheStandInStops() {
        MainActivity main = signIn("anna", "anna-pass");
        main.findViewById(R.id.navigation_photos).performClick();
        waitForRows(main, R.id.albums_list, 2);
        // The server stops after the albums are shown, so only later requests fail.
        server.stop();

        RecyclerView albums = main.findViewById(R.id.albums_list);
        albums.getChildAt(1).performClick();
        PhotoAlbumActivity album = Robolectric.buildActivity(
                PhotoAlbumActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Opening an album now fails. The error is shown, the empty view keeps the photos_empty
        // text and the progress indicator is gone.
        waitUntil("the photos load error", () -> shows(album, album.getString(R.string.photos_load_error)));
        assertEquals(View.VISIBLE, album.findViewById(R.id.album_empty).getVisibility());
        assertEquals(album.getString(R.string.photos_empty), text(album.getWindow().getDecorView(), R.id.album_empty));
        assertEquals(View.GONE, album.findViewById(R.id.album_progress).getVisibility());

        // Opening Photos again shows the stored albums and reports the failed refresh.
        main.findViewById(R.id.navigation_photos).performClick();
        waitUntil("the albums load error", () -> shows(main, main.getString(R.string.albums_load_error)));
        // Reopening Photos reports the failed refresh but keeps the two stored albums, with the
        // empty view hidden.
        RecyclerView again = waitForRows(main, R.id.albums_list, 2);
        assertEquals("Summer 2024", text(again.getChildAt(0), R.id.album_title));
        assertEquals(View.GONE, main.findViewById(R.id.albums_empty).getVisibility());
    }

    @Test
    public void viewerShowsPositionCountsAndLikesAPhoto() {
        PhotoAlbumActivity album = openAlbum(signIn("anna", "anna-pass"), "Summer 2024");
        // A comment added after the grid loaded: only photos.getById can bring it into the viewer.
        api(album, "photos.createComment", "owner_id=1&photo_id=1&message=Late");
        PhotoViewerActivity viewer = startViewer(album, 0);
        Toolbar toolbar = viewer.findViewById(R.id.photo_toolbar);
        TextView likes = viewer.findViewById(R.id.photo_likes);
        TextView comments = viewer.findViewById(R.id.photo_comments);
        // The title is position over total, 1-based: index 0 of 5 reads 1 / 5.
        assertEquals("1 / 5", toolbar.getTitle().toString());
        waitUntil("the counts from photos.getById", () -> "3".equals(comments.getText().toString()));
        assertEquals("2", likes.getText().toString());
        // The reposts label is an empty string for this photo.
        assertEquals("", text(viewer.getWindow().getDecorView(), R.id.photo_reposts));

        ViewPager pager = viewer.findViewById(R.id.photo_pager);
        pager.setCurrentItem(1);
        assertEquals("2 / 5", toolbar.getTitle().toString());
        // The second photo's likes label is empty. So the label is refilled per page, not kept
        // from photo 1.
        assertEquals("", likes.getText().toString());
        pager.setCurrentItem(0);
        assertEquals("1 / 5", toolbar.getTitle().toString());

        View like = viewer.findViewById(R.id.photo_like_action);
        like.performClick();
        // The count rises from 2 to 3 at once, before the server answers. The button stays
        // disabled until the request settles.
        assertEquals("3", likes.getText().toString());
        waitUntil("the like to settle", like::isEnabled);
        assertEquals(viewer.getColor(R.color.mizzle_like), likes.getCurrentTextColor());
        // The server's likes.isLiked for photo 1 reads 1 after the like and 0 after the unlike.
        assertEquals(1, isLiked(viewer, 1));
        like.performClick();
        waitUntil("the unlike to settle", like::isEnabled);
        assertEquals("2", likes.getText().toString());
        assertEquals(0, isLiked(viewer, 1));
    }

    @Test
    public void aPostPhotoTakesItsLikeStateFromLikesIsLiked() {
        MainActivity main = signIn("anna", "anna-pass");
        // The like is set on the server before the viewer opens, so the viewer must find it
        // itself.
        api(main, "likes.add", "type=photo&owner_id=1&item_id=6");
        ViewGroup grid = FeedJobsTest.postRow(main.findViewById(R.id.feed_list), "A day at the seaside.")
                .findViewById(R.id.post_photos);
        // The first photo in the post's grid opens the viewer; its intent is built into a viewer
        // screen.
        grid.getChildAt(0).performClick();
        PhotoViewerActivity viewer = Robolectric.buildActivity(PhotoViewerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        TextView likes = viewer.findViewById(R.id.photo_likes);
        // The post's photo comes without user_likes, so only likes.isLiked can show it liked.
        waitUntil("the like state from likes.isLiked",
                () -> likes.getCurrentTextColor() == viewer.getColor(R.color.mizzle_like));
    }

    @Test
    public void saveOriginalAsksForStorageThenHandsTheOriginalToTheDownloadManager() {
        // Index 2 of Summer 2024 is photo 3, whose original is saved below.
        PhotoViewerActivity viewer = startViewer(openAlbum(signIn("anna", "anna-pass"), "Summer 2024"), 2);
        Toolbar toolbar = viewer.findViewById(R.id.photo_toolbar);
        DownloadManager downloads = (DownloadManager) viewer.getSystemService(Context.DOWNLOAD_SERVICE);

        // Refused: nothing is downloaded.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.photo_save_original, 0));
        // The save action first asks for WRITE_EXTERNAL_STORAGE. The test answers the request
        // itself through onRequestPermissionsResult.
        ShadowActivity.PermissionsRequest asked = shadowOf(viewer).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        viewer.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(viewer.getString(R.string.storage_permission_required), ShadowToast.getTextOfLatestToast());
        // After a refusal, a toast names the missing permission and the download manager gets no
        // request.
        assertEquals(0, shadowOf(downloads).getRequestCount());

        // Granted: the original of photo 3 goes to Pictures/OpenVK/photo_1_3.png.
        toolbar.getMenu().performIdentifierAction(R.id.photo_save_original, 0);
        asked = shadowOf(viewer).getLastRequestedPermission();
        viewer.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(viewer.getString(R.string.photo_save_started), ShadowToast.getTextOfLatestToast());
        // After a grant, exactly one download is queued, and it is read back through a cursor to
        // find its id.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        Cursor queued = downloads.query(new DownloadManager.Query());
        assertTrue(queued.moveToFirst());
        long id = queued.getLong(queued.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(id));
        assertEquals("https" + server.baseUrl().substring(4) + "/img/p3_orig.png", request.getUri().toString());
        File expected = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "OpenVK/photo_1_3.png");
        // The file goes under the public Pictures directory as photo_1_3.png, for owner 1 and
        // photo 3.
        assertEquals(Uri.fromFile(expected), request.getDestination());
    }

    @Test
    public void aRightSwipeOnAnAlbumOpensTheNavigationPanel() {
        MainActivity main = signIn("anna", "anna-pass");
        PhotoAlbumActivity album = openAlbum(main, "Summer 2024");

        // A 150-pixel vertical drag and a 40-pixel horizontal swipe open nothing. A 100-pixel
        // swipe to the right opens the panel.
        swipe(album, 0, 150);
        assertNull("a vertical drag opens no panel", navigationPanel());
        swipe(album, 40, 0);
        assertNull("a short swipe opens no panel", navigationPanel());
        swipe(album, 100, 0);
        Dialog panel = navigationPanel();
        assertNotNull(panel);
        // The panel subtitle is the server's base URL. The account name and round avatar load
        // afterwards, hence the wait.
        assertEquals(server.baseUrl(), text(panel.getWindow().getDecorView(), R.id.drawer_subtitle));
        waitUntil("the account's name and avatar", () -> "Anna Orlova".equals(
                text(panel.getWindow().getDecorView(), R.id.drawer_title))
                && ((ImageView) panel.findViewById(R.id.drawer_avatar_image)).getDrawable()
                        instanceof CircleBitmapDrawable);

        // Choosing Friends in the panel closes it and starts MainActivity. That activity, built
        // from the intent, titles itself Friends.
        panel.findViewById(R.id.navigation_friends).performClick();
        assertFalse(panel.isShowing());
        Intent section = shadowOf(album).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), section.getComponent().getClassName());
        MainActivity friends = Robolectric.buildActivity(MainActivity.class, section).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(friends.getString(R.string.friends), friends.getSupportActionBar().getTitle().toString());
    }

    // ---- helpers, also used by CommentJobsTest ----

    /** Drawer → Photos, then taps the album with this title; returns the started album screen. */
    static PhotoAlbumActivity openAlbum(MainActivity main, String title) {
        // Photos is tapped only if the albums list is absent, so a caller already on it does not
        // start another load.
        if (main.findViewById(R.id.albums_list) == null) {
            main.findViewById(R.id.navigation_photos).performClick();
        }
        RecyclerView albums = waitForRows(main, R.id.albums_list, 1);
        View row = null;
        for (int i = 0; i < albums.getChildCount(); i++) {
            // The loop does not stop early, so if titles repeat, the last matching row wins.
            if (title.equals(text(albums.getChildAt(i), R.id.album_title))) row = albums.getChildAt(i);
        }
        assertNotNull("album " + title, row);
        row.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        PhotoAlbumActivity album = Robolectric.buildActivity(PhotoAlbumActivity.class, intent).setup().get();
        // Two rows means the description plus at least one thumbnail.
        waitForRows(album, R.id.album_grid, 2);
        return album;
    }

    /**
     * Taps the thumbnail at this index until the viewer intent carries the owner's name, which the
     * album screen loads beside the photos, and returns that intent.
     */
    static Intent viewerIntent(PhotoAlbumActivity album, int index) {
        RecyclerView grid = album.findViewById(R.id.album_grid);
        // A one-element array lets the lambda store the intent, since captured locals must be
        // effectively final.
        Intent[] started = new Intent[1];
        waitUntil("the album's owner", () -> {
            // Each poll taps again and takes the newest started intent. The name may still be
            // empty while the owner loads, and then the next poll retries.
            cells(grid).get(index).performClick();
            started[0] = shadowOf(album).getNextStartedActivity();
            return !viewerItems(started[0]).get(index).getAuthorName().isEmpty();
        });
        assertEquals(PhotoViewerActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    static ArrayList<PhotoViewerItem> viewerItems(Intent viewerIntent) {
        // The viewer reads its items from the photos parcelable list extra.
        return viewerIntent.getParcelableArrayListExtra("photos");
    }

    /** Taps a photo of an album and starts the viewer it opens. */
    static PhotoViewerActivity startViewer(PhotoAlbumActivity album, int index) {
        return Robolectric.buildActivity(PhotoViewerActivity.class, viewerIntent(album, index)).setup().get();
    }

    /** The grid's thumbnails, without the description row. */
    static List<View> cells(RecyclerView grid) {
        // Only children currently attached to the RecyclerView are seen. Any photos scrolled out
        // of view are not counted.
        List<View> out = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i) instanceof SquareImageView) out.add(grid.getChildAt(i));
        }
        return out;
    }

    static RecyclerView waitForRows(Activity activity, int listId, int rows) {
        waitUntil("at least " + rows + " rows", () -> {
            // The list is looked up again on each poll because it may not exist when waiting
            // starts.
            RecyclerView list = activity.findViewById(listId);
            return list != null && list.getChildCount() >= rows;
        });
        return activity.findViewById(listId);
    }

    static String text(View root, int id) {
        // The id must name a TextView in root; any other view fails the cast.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Presses at the middle of the screen, moves by (dx, dy) in pixels and lifts, as a finger. */
    static void swipe(Activity activity, float dx, float dy) {
        // Starts at (100, 400). With dx 100, four moves land at x 125, 150, 175 and 200, 10 ms
        // apart, and the finger lifts at 200 after 50 ms.
        float x = 100;
        float y = 400;
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 4; step++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE,
                    x + dx * step / 4, y + dy * step / 4, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // Idling runs whatever the gesture posted, such as showing the panel, before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The navigation panel dialog when one is showing. */
    static Dialog navigationPanel() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null unless the latest dialog is showing and holds drawer_title. This keeps
        // other dialogs, or a dismissed panel, from counting.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.drawer_title) != null ? dialog : null;
    }

    /** Whether a visible TextView in the activity's window (a Snackbar too) shows this text. */
    static boolean shows(Activity activity, String text) {
        // Matches against the texts of the whole decor view, so a Snackbar in the window counts
        // too.
        return texts(activity.getWindow().getDecorView()).contains(text);
    }

    private static String albumsEmptyText(Activity activity) {
        TextView empty = activity.findViewById(R.id.albums_empty);
        // Returns null unless the empty view is visible, so a hidden view's old text cannot
        // satisfy a wait.
        return empty != null && empty.getVisibility() == View.VISIBLE ? empty.getText().toString() : null;
    }

    static boolean hasImage(ImageView view) {
        // Any drawable counts, not only a loaded photo.
        return view.getDrawable() != null;
    }

    /** Every descendant of root with this id, in layout order. */
    @SuppressWarnings("unchecked")
    static <T extends View> List<T> withId(View root, int id) {
        List<T> out = new ArrayList<>();
        for (View view : all(root)) {
            // The cast is unchecked: a caller asking for the wrong view type fails only when it
            // uses an element.
            if (view.getId() == id) out.add((T) view);
        }
        return out;
    }

    private static int isLiked(Context context, long photoId) {
        // Photo ids are looked up under owner 1. A missing liked field gives -1, so it cannot pass
        // as 0.
        return ((JSONObject) api(context, "likes.isLiked", "type=photo&owner_id=1&item_id=" + photoId))
                .optInt("liked", -1);
    }

    /** Signs in for an account whose feed may be empty: waits for the feed screen, not its rows. */
    private MainActivity signInWithoutFeed(String login, String password) {
        MainActivity activity = launch().get();
        submitLogin(activity, login, password, "");
        waitUntil("the feed screen", () -> activity.findViewById(R.id.feed_list) != null
                && new AccountStore(activity).getActiveSession() != null);
        return activity;
    }
}
