/*
 * Shows a list of photos full screen in a swipeable pager, growing the tapped thumbnail into the
 * viewer on open and shrinking it back on close. open() measures the source views into flat int
 * arrays carried by the intent and parks bitmaps and weak view references in static fields, which
 * onCreate moves into instance fields and clears. Each pager page is a zoomable image loaded from
 * the API client's cache or the network. Toolbar back and swipe-dismiss go through finish(), which
 * plays the exit animation before the real finish. Like, comment and repost counters load from the
 * API into the shared PhotoViewerItem objects and are redrawn only while that photo is on screen.
 */
package ru.oblavan.mizzle.ui.photo;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.oblavan.mizzle.R;
import ru.oblavan.mizzle.data.api.ApiCallback;
import ru.oblavan.mizzle.data.api.ApiException;
import ru.oblavan.mizzle.data.api.OpenVkApiClient;
import ru.oblavan.mizzle.data.session.AccountStore;
import ru.oblavan.mizzle.ui.ImageRequests;
import ru.oblavan.mizzle.ui.feed.PhotoCommentsActivity;

public final class PhotoViewerActivity extends AppCompatActivity {
    private static final String EXTRA_PHOTOS = "photos";
    private static final String EXTRA_POSITION = "photo_position";
    /**
     * Holds four ints per photo (left, top, right, bottom) in screen pixels for the full source
     * view; the visible extra uses the same layout for the clipped, on-screen part.
     */
    private static final String EXTRA_SOURCE_BOUNDS = "photo_source_bounds";
    private static final String EXTRA_SOURCE_VISIBLE = "photo_source_visible";
    /**
     * Matched in onRequestPermissionsResult so that a granted permission resumes the save.
     */
    private static final int REQUEST_WRITE_STORAGE = 201;
    private static final long TRANSITION_DURATION_MS = 300L;
    /**
     * Eases along the cubic Bezier with control points (0.58, 0.77) and (0.5, 1). It takes 14
     * bisection steps on the x curve to find the t whose x is the input, which narrows t to about
     * 1/16384, then returns y at that t. The x curve rises across [0,1], so the bisection
     * converges. For input 0 every test fails and t shrinks toward 0, so the output is close to 0.
     * For input 1 every test passes and the output is close to 1.
     */
    private static final Interpolator VK_PHOTO_INTERPOLATOR = input -> {
        float low = 0f;
        float high = 1f;
        for (int index = 0; index < 14; index++) {
            float time = (low + high) / 2f;
            if (cubic(time, 0.58f, 0.5f) < input) {
                low = time;
            } else {
                high = time;
            }
        }
        return cubic((low + high) / 2f, 0.77f, 1f);
    };

    /**
     * Static hand-off from open() to onCreate for values the intent does not carry. onCreate takes
     * them and nulls them, so each one feeds a single viewer.
     */
    private static Bitmap pendingTransitionBitmap;
    private static Bitmap pendingSourceSnapshot;
    private static ArrayList<WeakReference<View>> pendingSourceViews;

    private ArrayList<PhotoViewerItem> photos;
    /**
     * Copies of the intent's bound arrays. A position whose four ints are all zero yields an empty
     * Rect, which turns off the animated transition for that photo.
     */
    private int[] sourceBounds;
    private int[] sourceVisibleBounds;
    /**
     * The source ImageView's own bitmap. It is the first frame of the enter animation, a preview
     * on the initial page, and the exit image when that page has not loaded.
     */
    private Bitmap transitionBitmap;
    /**
     * Screenshot of the launching screen with the thumbnail area painted over, shown behind the
     * viewer. It is recycled in onDestroy.
     */
    private Bitmap sourceSnapshot;
    /**
     * Weak references to the thumbnail views. Their alpha is put back to 1 when the viewer
     * finishes or is destroyed.
     */
    private ArrayList<WeakReference<View>> transitionSourceViews;
    /**
     * The page opened first. It alone gets transitionBitmap as a preview and as the exit fallback.
     */
    private int initialPosition;
    /**
     * Drag distance at the moment of a swipe-dismiss. It is passed to the exit animation so the
     * image starts from where the dragged pager was, not from the centre.
     */
    private float swipeExitOffset;
    /**
     * When true, finish() calls through at once with no exit animation. It is set when there are
     * no photos or after an exit animation has run.
     */
    private boolean finishImmediately;
    /**
     * Set when the exit starts. It stops the enter animation's updates, blocks a second exit and
     * blocks swipe-dismiss.
     */
    private boolean closing;
    private boolean controlsVisible = true;

    private Toolbar toolbar;
    private SwipeDismissViewPager pager;
    private PhotoTransitionView transitionView;
    private View backdrop;
    private View bottomBar;
    private ImageView sourceSnapshotView;
    /**
     * Keyed by pager position. It is filled in instantiateItem and cleared in destroyItem, so it
     * holds only the pages the pager currently keeps alive.
     */
    private final SparseArray<ZoomableImageView> pageImages = new SparseArray<>();

    private OpenVkApiClient apiClient;
    private AccountStore.Session session;

    /**
     * Starts the viewer with no window animation. Before startActivity it captures the geometry,
     * bitmap, views and snapshot the transition needs, because the launching screen may change
     * afterwards. A null or empty list returns without starting anything.
     */
    public static void open(
            Activity activity,
            ArrayList<PhotoViewerItem> photos,
            int position,
            View sourceView
    ) {
        if (photos == null || photos.isEmpty()) return;
        Intent intent = new Intent(activity, PhotoViewerActivity.class);
        intent.putParcelableArrayListExtra(EXTRA_PHOTOS, photos);
        // Clamps the index into range: with 3 photos, 7 becomes 2 and -1 becomes 0.
        int safePosition = Math.max(0, Math.min(position, photos.size() - 1));
        intent.putExtra(EXTRA_POSITION, safePosition);
        // Java fills new int arrays with zeros, so slots that collectSourceBounds does not write
        // stay empty Rects.
        int[] photoBounds = new int[photos.size() * 4];
        int[] photoVisibleBounds = new int[photos.size() * 4];
        collectSourceBounds(sourceView, safePosition, photos.size(), photoBounds, photoVisibleBounds);
        intent.putExtra(EXTRA_SOURCE_BOUNDS, photoBounds);
        intent.putExtra(EXTRA_SOURCE_VISIBLE, photoVisibleBounds);
        // This is null unless the source is an ImageView backed by a BitmapDrawable, and a null
        // value makes the viewer open without the grow animation.
        pendingTransitionBitmap = bitmapFrom(sourceView);
        pendingSourceViews = collectSourceViews(sourceView, photos.size());
        pendingSourceSnapshot = snapshotWithoutSource(activity, sourceView);
        activity.startActivity(intent);
        // Turns off the system animation so only the custom transition plays.
        activity.overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_viewer);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.rgb(18, 18, 18));
            getWindow().setNavigationBarColor(Color.BLACK);
            setTaskDescription(new ActivityManager.TaskDescription(
                    getString(R.string.app_name),
                    null,
                    ContextCompat.getColor(this, R.color.mizzle_primary)
            ));
        }
        photos = getIntent().getParcelableArrayListExtra(EXTRA_PHOTOS);
        // The flag lets finish() skip the exit animation, which needs views that were never bound.
        if (photos == null || photos.isEmpty()) {
            finishImmediately = true;
            finish();
            return;
        }
        sourceBounds = getIntent().getIntArrayExtra(EXTRA_SOURCE_BOUNDS);
        sourceVisibleBounds = getIntent().getIntArrayExtra(EXTRA_SOURCE_VISIBLE);
        transitionBitmap = pendingTransitionBitmap;
        // Each static is cleared right after it is read, so the activity class does not keep the
        // bitmaps or views alive and a later open() starts fresh.
        pendingTransitionBitmap = null;
        sourceSnapshot = pendingSourceSnapshot;
        pendingSourceSnapshot = null;
        transitionSourceViews = pendingSourceViews;
        pendingSourceViews = null;
        // Clamped again because the intent value is not checked here.
        int position = Math.max(0, Math.min(getIntent().getIntExtra(EXTRA_POSITION, 0), photos.size() - 1));
        initialPosition = position;
        apiClient = new OpenVkApiClient(this);
        // The session may be null. Then the like and comment actions stay disabled and no details
        // or like states are requested.
        session = new AccountStore(this).getActiveSession();
        bindViews();
        if (sourceSnapshot != null) sourceSnapshotView.setImageBitmap(sourceSnapshot);
        configureToolbar();
        configureBottomBar();
        configurePager();
        pager.setCurrentItem(position, false);
        // Called directly so the title, bottom bar and like-state request cover the starting page.
        updatePosition(position);
        loadPhotoDetails();
        startEnterTransition(position);
    }

    private void bindViews() {
        toolbar = findViewById(R.id.photo_toolbar);
        pager = findViewById(R.id.photo_pager);
        backdrop = findViewById(R.id.photo_backdrop);
        bottomBar = findViewById(R.id.photo_bottom_bar);
        // These fields are declared below bindViews; Java allows that for instance fields.
        likeAction = findViewById(R.id.photo_like_action);
        commentAction = findViewById(R.id.photo_comment_action);
        likeIcon = findViewById(R.id.photo_like_icon);
        sourceSnapshotView = findViewById(R.id.photo_source_snapshot);
        likesView = findViewById(R.id.photo_likes);
        commentsView = findViewById(R.id.photo_comments);
        repostsView = findViewById(R.id.photo_reposts);
        transitionView = findViewById(R.id.photo_transition);
        tintViewerIcon(findViewById(R.id.photo_comment_icon));
        tintViewerIcon(findViewById(R.id.photo_repost_icon));
    }

    private View likeAction;
    private View commentAction;
    private ImageView likeIcon;
    private TextView likesView;
    private TextView commentsView;
    private TextView repostsView;

    private void configureToolbar() {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        // Routes through the overridden finish(), so toolbar back also plays the exit transition.
        toolbar.setNavigationOnClickListener(view -> finish());
        Drawable overflow = ContextCompat.getDrawable(this, R.drawable.ic_more_vert);
        if (overflow != null) {
            // Mutating before tinting keeps the white tint off other users of the same drawable
            // resource.
            overflow = DrawableCompat.wrap(overflow.mutate());
            DrawableCompat.setTint(overflow, Color.WHITE);
            toolbar.setOverflowIcon(overflow);
        }
        toolbar.inflateMenu(R.menu.photo_viewer);
        // Only the save item is handled; returning false lets any other item fall through to
        // default handling.
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.photo_save_original) {
                saveCurrentPhoto();
                return true;
            }
            return false;
        });
    }

    private void configureBottomBar() {
        likeAction.setOnClickListener(view -> togglePhotoLike());
        commentAction.setOnClickListener(view -> openPhotoComments());
        // Repost has no action yet beyond a toast.
        findViewById(R.id.photo_repost_action).setOnClickListener(view -> Toast.makeText(this, R.string.not_ready, Toast.LENGTH_SHORT).show());
    }

    private void configurePager() {
        pager.setAdapter(new PhotoPagerAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updatePosition(position);
            }
        });
        pager.setDismissListener(new SwipeDismissViewPager.Listener() {
            @Override
            public boolean canDismiss() {
                // Dismiss is refused while closing or while the current image is zoomed, so a pan
                // inside a zoomed photo does not start a dismiss. A page with no registered image
                // allows it.
                ZoomableImageView image = pageImages.get(pager.getCurrentItem());
                return !closing && (image == null || !image.isZoomed());
            }

            @Override
            public void onDrag(float distance) {
                pager.setTranslationY(distance);
                // Fades the chrome as the pager drags down. For example, with a height of 2000 px
                // and a 500 px drag, the alpha is 0.75. The max(1) guards against division by zero
                // before layout.
                float alpha = Math.max(0f, 1f - distance / Math.max(1f, pager.getHeight()));
                backdrop.setAlpha(alpha);
                toolbar.setAlpha(alpha);
                bottomBar.setAlpha(alpha);
            }

            @Override
            public void onRelease(float distance, float velocityY, boolean cancelled) {
                // Dismisses past a quarter of the height or on a fast fling. At density 2.75,
                // dp(1000) is 2750 px/s, and a 2000 px pager needs 500 px of drag.
                boolean dismiss = !cancelled
                        && (distance > pager.getHeight() / 4f || velocityY > dp(1000));
                if (dismiss) {
                    // Saved before finish() so startExitTransition can read it.
                    swipeExitOffset = distance;
                    finish();
                } else {
                    restoreAfterDismissDrag();
                }
            }
        });
    }

    /**
     * Grows the thumbnail bitmap from its on-screen rect into the viewer. It falls back to showing
     * everything at once when there is no bitmap or the source was not measured for this position.
     */
    private void startEnterTransition(int position) {
        Rect bounds = sourceRect(sourceBounds, position);
        Rect visible = sourceRect(sourceVisibleBounds, position);
        if (transitionBitmap == null || bounds.isEmpty() || visible.isEmpty()) {
            showViewerWithoutTransition();
            return;
        }

        // Everything starts transparent; transitionView alone draws the photo until the animation
        // ends.
        backdrop.setAlpha(0f);
        pager.setAlpha(0f);
        toolbar.setAlpha(0f);
        bottomBar.setAlpha(0f);
        // Waits for the pre-draw pass so transitionView has its laid-out size before prepare().
        // Returning true lets that frame draw.
        transitionView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                transitionView.getViewTreeObserver().removeOnPreDrawListener(this);
                transitionView.setTargetTranslationY(0f);
                transitionView.prepare(transitionBitmap, bounds, visible);
                transitionView.setFraction(0f);
                transitionView.setVisibility(View.VISIBLE);
            // Starts the animator on the next animation frame, after the first frame with the
            // prepared view has been drawn.
            ViewCompat.postOnAnimation(transitionView, () -> {
                    ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
                    animator.setDuration(TRANSITION_DURATION_MS);
                    animator.setInterpolator(VK_PHOTO_INTERPOLATOR);
                    animator.addUpdateListener(value -> {
                        // Once the exit has begun it owns the views, so the enter stops here.
                        if (closing) return;
                        float fraction = (float) value.getAnimatedValue();
                        transitionView.setFraction(fraction);
                        backdrop.setAlpha(fraction);
                        toolbar.setAlpha(fraction);
                        bottomBar.setAlpha(fraction);
                    });
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Only when no exit has begun does the real pager take over and the
                            // overlay hide.
                            if (closing) return;
                            pager.setAlpha(1f);
                            transitionView.setVisibility(View.GONE);
                        }
                    });
                    animator.start();
                });
                return true;
            }
        });
    }

    /**
     * Used when there is nothing to animate from.
     */
    private void showViewerWithoutTransition() {
        backdrop.setAlpha(1f);
        pager.setAlpha(1f);
        toolbar.setAlpha(1f);
        bottomBar.setAlpha(1f);
        transitionView.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        setSourceViewsAlpha(1f);
        if (apiClient != null) apiClient.shutdown();
        if (sourceSnapshotView != null) sourceSnapshotView.setImageDrawable(null);
        if (sourceSnapshot != null && !sourceSnapshot.isRecycled()) {
            sourceSnapshot.recycle();
            sourceSnapshot = null;
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        if (finishImmediately || transitionView == null || pager == null) {
            super.finish();
            overridePendingTransition(0, 0);
            return;
        }
        if (!closing) startExitTransition();
    }

    /**
     * Shrinks the current photo back into its source rect. It uses the page's loaded bitmap, or
     * transitionBitmap for the initial page. With neither, or with empty bounds (for example,
     * after paging to a photo whose thumbnail was off screen), it only fades out.
     */
    private void startExitTransition() {
        closing = true;
        int position = pager.getCurrentItem();
        Rect bounds = sourceRect(sourceBounds, position);
        Rect visible = sourceRect(sourceVisibleBounds, position);
        ZoomableImageView image = pageImages.get(position);
        Bitmap currentBitmap = bitmapFrom(image);
        if (currentBitmap == null && position == initialPosition) {
            currentBitmap = transitionBitmap;
        }
        if (currentBitmap == null || bounds.isEmpty() || visible.isEmpty()) {
            fadeOutAndFinish();
            return;
        }
        if (image != null) image.resetForTransition();
        transitionView.setTargetTranslationY(swipeExitOffset);
        transitionView.prepare(currentBitmap, bounds, visible);
        // Fraction 1 is the full viewer layout and 0 is the source rect, so the exit runs the
        // enter animation in reverse.
        transitionView.setFraction(1f);
        transitionView.setVisibility(View.VISIBLE);
        pager.setAlpha(0f);

        // Start alphas come from current values, so a half-dragged dismiss keeps fading from where
        // it was. With the backdrop at 0.6, fraction 0.5 gives 0.3. Hidden controls count as 0.
        float backdropStartAlpha = backdrop.getAlpha();
        float toolbarStartAlpha = toolbar.getVisibility() == View.VISIBLE ? toolbar.getAlpha() : 0f;
        float bottomBarStartAlpha = bottomBar.getVisibility() == View.VISIBLE ? bottomBar.getAlpha() : 0f;
        ValueAnimator animator = ValueAnimator.ofFloat(1f, 0f);
        animator.setDuration(TRANSITION_DURATION_MS);
        animator.setInterpolator(VK_PHOTO_INTERPOLATOR);
        animator.addUpdateListener(value -> {
            float fraction = (float) value.getAnimatedValue();
            transitionView.setFraction(fraction);
            backdrop.setAlpha(backdropStartAlpha * fraction);
            toolbar.setAlpha(toolbarStartAlpha * fraction);
            bottomBar.setAlpha(bottomBarStartAlpha * fraction);
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                finishNow();
            }
        });
        animator.start();
    }

    private void restoreAfterDismissDrag() {
        // setListener(null) clears any end listener a previous call left on the shared view
        // animator, such as the one toggleControls sets on the toolbar.
        pager.animate().translationY(0f).setDuration(200L).setListener(null).start();
        backdrop.animate().alpha(1f).setDuration(200L).setListener(null).start();
        // Hidden controls stay hidden after a cancelled drag.
        if (controlsVisible) {
            toolbar.animate().alpha(1f).setDuration(200L).setListener(null).start();
            bottomBar.animate().alpha(1f).setDuration(200L).setListener(null).start();
        }
    }

    /**
     * A 180 ms fade used when no rect or bitmap is available for the shrink animation.
     */
    private void fadeOutAndFinish() {
        ValueAnimator animator = ValueAnimator.ofFloat(1f, 0f);
        animator.setDuration(180L);
        animator.addUpdateListener(value -> {
            float alpha = (float) value.getAnimatedValue();
            backdrop.setAlpha(alpha);
            pager.setAlpha(alpha);
            toolbar.setAlpha(alpha);
            bottomBar.setAlpha(alpha);
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                finishNow();
            }
        });
        animator.start();
    }

    private void finishNow() {
        setSourceViewsAlpha(1f);
        // The flag makes any later finish() call, for example from a late listener, pass straight
        // through.
        finishImmediately = true;
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_WRITE_STORAGE) return;
        // Only the first result is checked because saveCurrentPhoto asks for a single permission.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            enqueueCurrentPhotoDownload();
        } else {
            Toast.makeText(this, R.string.storage_permission_required, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Applies the comment count returned by the comments screen to the matching photo. When
        // the count extra is missing, the current count is kept. The current page is then redrawn.
        if (requestCode != PhotoCommentsActivity.REQUEST_PHOTO_COMMENTS) return;
        if (resultCode != RESULT_OK || data == null) return;
        PhotoViewerItem photo = findPhoto(
                data.getLongExtra("result_owner_id", 0L),
                data.getLongExtra("result_photo_id", 0L));
        if (photo == null) return;
        photo.setComments(data.getIntExtra("result_comment_count", photo.getComments()));
        bindBottomBar(photos.get(pager.getCurrentItem()));
    }

    private void openPhotoComments() {
        PhotoViewerItem photo = photos.get(pager.getCurrentItem());
        // Photos without both ids cannot be addressed, so nothing opens. bindBottomBar also
        // disables the button for them.
        if (photo.getOwnerId() == 0L || photo.getPhotoId() == 0L) return;
        PhotoCommentsActivity.open(this, photo);
    }

    private void updatePosition(int position) {
        // The title is one-based: position 0 of 5 shows with arguments 1 and 5.
        toolbar.setTitle(getString(R.string.photo_position, position + 1, photos.size()));
        bindBottomBar(photos.get(position));
        ensureLikeState(photos.get(position));
    }

    private void bindBottomBar(PhotoViewerItem photo) {
        // A like state that is not yet known draws as not liked.
        boolean liked = photo.isLikeKnown() && photo.isLiked();
        likeIcon.setImageResource(liked
                ? R.drawable.ic_post_like_active
                : R.drawable.ic_post_like);
        if (liked) likeIcon.clearColorFilter();
        else likeIcon.setColorFilter(Color.argb(179, 255, 255, 255));
        // Zero or negative counts show as empty text, not "0".
        likesView.setText(photo.getLikes() > 0 ? String.valueOf(photo.getLikes()) : "");
        likesView.setTextColor(liked
                ? ContextCompat.getColor(this, R.color.mizzle_like)
                : Color.argb(179, 255, 255, 255));
        commentsView.setText(photo.getComments() > 0 ? String.valueOf(photo.getComments()) : "");
        repostsView.setText(photo.getReposts() > 0 ? String.valueOf(photo.getReposts()) : "");
        // Disabled while a like request is pending, so taps cannot overlap requests for the same
        // photo.
        likeAction.setEnabled(session != null && photo.getOwnerId() != 0L
                && photo.getPhotoId() != 0L && !photo.isLikePending());
        commentAction.setEnabled(session != null && photo.getOwnerId() != 0L && photo.getPhotoId() != 0L);
    }

    /**
     * Requests counters for all addressable photos in one call, with ids joined as owner_photo
     * pairs, for example "12_34,-5_67". Photos with a zero id are skipped, and the call is skipped
     * when none remain or there is no session.
     */
    private void loadPhotoDetails() {
        if (session == null) return;
        StringBuilder ids = new StringBuilder();
        for (PhotoViewerItem photo : photos) {
            if (photo.getOwnerId() == 0L || photo.getPhotoId() == 0L) continue;
            if (ids.length() > 0) ids.append(',');
            ids.append(photo.getOwnerId()).append('_').append(photo.getPhotoId());
        }
        if (ids.length() == 0) return;
        apiClient.loadPhotoDetails(session.getInstance(), session.getAccessToken(), ids.toString(),
                new ApiCallback<JSONArray>() {
                    @Override
                    public void onSuccess(JSONArray response) {
                        for (int index = 0; index < response.length(); index++) {
                            JSONObject item = response.optJSONObject(index);
                            if (item == null) continue;
                            // Response items are matched back by owner and photo id, so their
                            // order does not matter. Unmatched items are ignored.
                            PhotoViewerItem photo = findPhoto(item.optLong("owner_id"), item.optLong("id"));
                            if (photo == null) continue;
                            JSONObject likes = item.optJSONObject("likes");
                            JSONObject comments = item.optJSONObject("comments");
                            JSONObject reposts = item.optJSONObject("reposts");
                            // A missing counter object keeps the current value. The like count
                            // tries "count", then "likes", then 0.
                            photo.setDetails(likes == null ? photo.getLikes()
                                            : likes.optInt("count", likes.optInt("likes", 0)),
                                    comments == null ? photo.getComments() : comments.optInt("count", 0),
                                    reposts == null ? photo.getReposts() : reposts.optInt("count", 0));
                        }
                        bindBottomBar(photos.get(pager.getCurrentItem()));
                    }

                    @Override
                    public void onFailure(ApiException error) {
                        // Counters keep their current values.
                    }
                });
    }

    /**
     * Fetches whether the user liked this photo, once per photo. Photos that are known, pending or
     * unaddressable are skipped. Marking it pending and redrawing first disables the like button
     * until the answer arrives.
     */
    private void ensureLikeState(PhotoViewerItem photo) {
        if (session == null || photo.isLikeKnown() || photo.isLikePending()
                || photo.getOwnerId() == 0L || photo.getPhotoId() == 0L) return;
        photo.setLikePending(true);
        bindBottomBar(photo);
        apiClient.loadPhotoLikeState(session.getInstance(), session.getAccessToken(), session.getUserId(),
                photo.getOwnerId(), photo.getPhotoId(), new ApiCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean response) {
                        photo.setLikeState(response, photo.getLikes(), true);
                        photo.setLikePending(false);
                        // The photo is compared by reference, so the bar is redrawn only if the
                        // user is still on this photo.
                        if (photos.get(pager.getCurrentItem()) == photo) bindBottomBar(photo);
                    }

                    @Override
                    public void onFailure(ApiException error) {
                        photo.setLikePending(false);
                        if (photos.get(pager.getCurrentItem()) == photo) bindBottomBar(photo);
                    }
                });
    }

    /**
     * Updates the like optimistically before the request. Not liked with 10 likes becomes liked
     * with 11. On success the server's count replaces the guess when it is not negative; on
     * failure the old state and count come back and a toast shows. The pending flag blocks
     * re-entry.
     */
    private void togglePhotoLike() {
        PhotoViewerItem photo = photos.get(pager.getCurrentItem());
        if (session == null || photo.isLikePending()) return;
        final boolean oldLiked = photo.isLiked();
        final int oldLikes = photo.getLikes();
        final boolean newLiked = !oldLiked;
        photo.setLikeState(newLiked, oldLikes + (newLiked ? 1 : -1), true);
        photo.setLikePending(true);
        bindBottomBar(photo);
        apiClient.setPhotoLike(session.getInstance(), session.getAccessToken(),
                photo.getOwnerId(), photo.getPhotoId(), newLiked, new ApiCallback<Integer>() {
                    @Override
                    public void onSuccess(Integer response) {
                        photo.setLikeState(newLiked, response >= 0 ? response : photo.getLikes(), true);
                        photo.setLikePending(false);
                        if (photos.get(pager.getCurrentItem()) == photo) bindBottomBar(photo);
                    }

                    @Override
                    public void onFailure(ApiException error) {
                        photo.setLikeState(oldLiked, oldLikes, true);
                        photo.setLikePending(false);
                        if (photos.get(pager.getCurrentItem()) == photo) bindBottomBar(photo);
                        Toast.makeText(PhotoViewerActivity.this, R.string.photo_like_error, Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Linear scan; with duplicate ids the first match wins. Returns null when nothing matches.
     */
    private PhotoViewerItem findPhoto(long ownerId, long photoId) {
        for (PhotoViewerItem photo : photos) {
            if (photo.getOwnerId() == ownerId && photo.getPhotoId() == photoId) return photo;
        }
        return null;
    }

    private void saveCurrentPhoto() {
        // From API 23 the write permission must be granted at run time. The request returns at
        // once, and onRequestPermissionsResult continues the save.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_WRITE_STORAGE);
            return;
        }
        enqueueCurrentPhotoDownload();
    }

    private void enqueueCurrentPhotoDownload() {
        PhotoViewerItem photo = photos.get(pager.getCurrentItem());
        String originalUrl = photo.getOriginalUrl();
        // Only https originals are downloaded; anything else reports a save error.
        if (TextUtils.isEmpty(originalUrl) || !originalUrl.startsWith("https://")) {
            Toast.makeText(this, R.string.photo_save_error, Toast.LENGTH_LONG).show();
            return;
        }
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File directory = new File(pictures, "OpenVK");
        // Parsed as (missing and not creatable) or (not a directory), so an existing plain file
        // with that name also fails.
        if (!directory.exists() && !directory.mkdirs() || !directory.isDirectory()) {
            Toast.makeText(this, R.string.photo_save_error, Toast.LENGTH_LONG).show();
            return;
        }
        Uri source = Uri.parse(originalUrl);
        File destination = uniqueDestination(directory, photo, source);
        DownloadManager.Request request = new DownloadManager.Request(source)
                .setTitle(destination.getName())
                .setMimeType("image/*")
                .setDestinationUri(Uri.fromFile(destination))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.allowScanningByMediaScanner();
        // getSystemService can return null; this is handled with the same error toast.
        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager == null) {
            Toast.makeText(this, R.string.photo_save_error, Toast.LENGTH_LONG).show();
            return;
        }
        try {
            manager.enqueue(request);
            Toast.makeText(this, R.string.photo_save_started, Toast.LENGTH_LONG).show();
        } catch (RuntimeException error) {
            Toast.makeText(this, R.string.photo_save_error, Toast.LENGTH_LONG).show();
        }
    }

    private File uniqueDestination(File directory, PhotoViewerItem photo, Uri source) {
        // The extension is taken from the URL's last segment when the dot is within its last six
        // characters. "abc.jpeg" has its dot at index 3 of 8 (8-3=5), giving ".jpeg".
        // "file.backup1" gives 12-4=8, so ".jpg" is kept.
        String extension = ".jpg";
        String lastSegment = source.getLastPathSegment();
        if (!TextUtils.isEmpty(lastSegment)) {
            int dot = lastSegment.lastIndexOf('.');
            if (dot >= 0 && lastSegment.length() - dot <= 6) {
                extension = lastSegment.substring(dot);
            }
        }
        String base = "photo_" + photo.getOwnerId() + "_" + photo.getPhotoId();
        File destination = new File(directory, base + extension);
        int suffix = 1;
        // Adds _1, _2 and so on until no file with that name exists. For example, photo_12_34.jpg
        // becomes photo_12_34_1.jpg. This checks only files on disk at this moment, before the
        // download writes.
        while (destination.exists()) {
            destination = new File(directory, base + "_" + suffix + extension);
            suffix++;
        }
        return destination;
    }

    private void toggleControls() {
        // Showing makes the bars visible before fading them in. Hiding fades them out and sets
        // INVISIBLE at the end only if they are still meant to be hidden, since a quick second tap
        // may have shown them again.
        controlsVisible = !controlsVisible;
        if (controlsVisible) {
            toolbar.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
            toolbar.animate().alpha(1f).setDuration(180L).setListener(null).start();
            bottomBar.animate().alpha(1f).setDuration(180L).setListener(null).start();
        } else {
            bottomBar.animate().alpha(0f).setDuration(180L).start();
            toolbar.animate().alpha(0f).setDuration(180L).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!controlsVisible) {
                        toolbar.setVisibility(View.INVISIBLE);
                        bottomBar.setVisibility(View.INVISIBLE);
                    }
                    // Removed so later toolbar animations do not rerun this hide step.
                    toolbar.animate().setListener(null);
                }
            }).start();
        }
    }

    private void tintViewerIcon(ImageView view) {
        // Alpha 179 of 255 is about 70% white, matching the unliked colour in bindBottomBar.
        view.setColorFilter(Color.argb(179, 255, 255, 255));
    }

    private static void collectSourceBounds(
            View source,
            int selectedPosition,
            int count,
            int[] bounds,
            int[] visibleBounds
    ) {
        // If the source's parent has exactly one child per photo, the children are taken as the
        // thumbnails in photo order, as in a grid, and every slot is measured. Otherwise only the
        // selected slot is written. A null source leaves both arrays zero.
        if (source == null) return;
        if (source.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) source.getParent();
            if (parent.getChildCount() == count) {
                for (int index = 0; index < count; index++) {
                    writeSourceBounds(parent.getChildAt(index), index, bounds, visibleBounds);
                }
                return;
            }
        }
        writeSourceBounds(source, selectedPosition, bounds, visibleBounds);
    }

    private static ArrayList<WeakReference<View>> collectSourceViews(View source, int count) {
        // Uses the same parent-child-count rule as collectSourceBounds, so view indexes line up
        // with bound slots. Weak references keep the viewer from holding the launching screen's
        // views alive.
        ArrayList<WeakReference<View>> result = new ArrayList<>();
        if (source == null) return result;
        if (source.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) source.getParent();
            if (parent.getChildCount() == count) {
                for (int index = 0; index < count; index++) {
                    result.add(new WeakReference<>(parent.getChildAt(index)));
                }
                return result;
            }
        }
        result.add(new WeakReference<>(source));
        return result;
    }

    private void setSourceViewsAlpha(float alpha) {
        // Collected views may already be gone; those are skipped.
        if (transitionSourceViews == null) return;
        for (WeakReference<View> reference : transitionSourceViews) {
            View view = reference.get();
            if (view != null) view.setAlpha(alpha);
        }
    }

    private static void writeSourceBounds(
            View view,
            int position,
            int[] bounds,
            int[] visibleBounds
    ) {
        // Out-of-range positions are ignored. A view with no visible part returns before writing,
        // so its slot stays empty and that photo gets no animated transition.
        if (view == null || position < 0 || position * 4 + 3 >= bounds.length) return;
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        Rect fullBounds = new Rect(location[0], location[1],
                location[0] + view.getWidth(), location[1] + view.getHeight());
        Rect visibleRect = new Rect();
        if (!view.getGlobalVisibleRect(visibleRect)) return;
        int offset = position * 4;
        bounds[offset] = fullBounds.left;
        bounds[offset + 1] = fullBounds.top;
        bounds[offset + 2] = fullBounds.right;
        bounds[offset + 3] = fullBounds.bottom;
        visibleBounds[offset] = visibleRect.left;
        visibleBounds[offset + 1] = visibleRect.top;
        visibleBounds[offset + 2] = visibleRect.right;
        visibleBounds[offset + 3] = visibleRect.bottom;
    }

    /**
     * Returns an empty Rect for a null array or an out-of-range position, so callers check
     * isEmpty() and not null.
     */
    private static Rect sourceRect(int[] bounds, int position) {
        int offset = position * 4;
        if (bounds == null || position < 0 || offset + 3 >= bounds.length) return new Rect();
        return new Rect(bounds[offset], bounds[offset + 1],
                bounds[offset + 2], bounds[offset + 3]);
    }

    /**
     * Returns the drawable's own bitmap, not a copy, or null for any non-ImageView or non-bitmap
     * drawable.
     */
    private static Bitmap bitmapFrom(View view) {
        if (!(view instanceof ImageView)) return null;
        Drawable drawable = ((ImageView) view).getDrawable();
        return drawable instanceof BitmapDrawable
                ? ((BitmapDrawable) drawable).getBitmap()
                : null;
    }

    /**
     * Draws the launching window into an RGB_565 bitmap, then fills the thumbnail's area with the
     * surface colour. Rows above the visible display frame are cut off. With the decor at y 0 and
     * the frame top at 72, the bitmap is 72 px shorter and the canvas shifts up 72. Any runtime
     * failure recycles the partial bitmap and returns null; an unsized decor also returns null.
     */
    private static Bitmap snapshotWithoutSource(Activity activity, View source) {
        View decorView = activity.getWindow().getDecorView();
        if (decorView.getWidth() <= 0 || decorView.getHeight() <= 0) return null;
        Bitmap bitmap = null;
        try {
            int[] location = new int[2];
            decorView.getLocationOnScreen(location);
            Rect visibleWindow = new Rect();
            decorView.getWindowVisibleDisplayFrame(visibleWindow);
            int top = Math.max(0, visibleWindow.top - location[1]);
            bitmap = Bitmap.createBitmap(
                    decorView.getWidth(),
                    decorView.getHeight() - top,
                    Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            canvas.translate(0f, -top);
            decorView.draw(canvas);
            Paint hole = new Paint();
            hole.setColor(ContextCompat.getColor(activity, R.color.mizzle_surface));
            Rect sourceRect = new Rect();
            if (source != null && source.getGlobalVisibleRect(sourceRect)) {
                canvas.drawRect(sourceRect.left - location[0], sourceRect.top - location[1],
                        sourceRect.right - location[0], sourceRect.bottom - location[1], hole);
            }
        } catch (RuntimeException error) {
            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
            bitmap = null;
        }
        return bitmap;
    }

    private static float cubic(float time, float firstControl, float secondControl) {
        // One coordinate of a cubic Bezier running from 0 to 1. For t=0.5 with controls 0.58 and
        // 0.5: 0.2175 + 0.1875 + 0.125 = 0.53.
        float inverse = 1f - time;
        return 3f * inverse * inverse * time * firstControl
                + 3f * inverse * time * time * secondControl
                + time * time * time;
    }

    private int dp(int value) {
        // Rounds to whole pixels: 48 at density 2.0 gives 96.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void revealBitmap(ZoomableImageView image, ProgressBar progress, Bitmap bitmap) {
        // If the image already shows something, such as the transition preview, it swaps at once
        // so the page does not flash. Otherwise it fades in from the zero alpha set in
        // instantiateItem.
        boolean wasVisible = image.getDrawable() != null && image.getAlpha() > 0f;
        image.setImageBitmap(bitmap);
        progress.setVisibility(View.GONE);
        if (wasVisible) image.setAlpha(1f);
        else image.animate().alpha(1f).setDuration(160L).start();
    }

    private final class PhotoPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's root FrameLayout is itself the key object that instantiateItem returns.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final String url = photos.get(position).getDisplayUrl();
            FrameLayout page = new FrameLayout(PhotoViewerActivity.this);
            final ZoomableImageView image = new ZoomableImageView(PhotoViewerActivity.this);
            // Only the initial page starts opaque with the thumbnail bitmap, so the hand-off from
            // transitionView shows no blank frame.
            boolean hasTransition = position == initialPosition && transitionBitmap != null;
            image.setAlpha(hasTransition ? 1f : 0f);
            image.setBackgroundColor(Color.BLACK);
            image.setContentDescription(getString(R.string.post_photo));
            // The URL tag lets the load callbacks act only while the image still carries this URL.
            image.setTag(url);
            // Registered so canDismiss and the exit transition can reach this page's image.
            pageImages.put(position, image);
            if (hasTransition) image.setImageBitmap(transitionBitmap);
            image.setOnSingleTapListener(new ZoomableImageView.OnSingleTapListener() {
                @Override
                public void onSingleTap() {
                    toggleControls();
                }
            });
            final ProgressBar progress = new ProgressBar(PhotoViewerActivity.this);
            page.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
                    dp(48), dp(48));
            progressParams.gravity = Gravity.CENTER;
            page.addView(progress, progressParams);
            container.addView(page);
            Bitmap cached = apiClient.getCachedBitmap(url);
            if (cached != null) {
                revealBitmap(image, progress, cached);
            } else {
                // The request is tracked against the image view, and destroyItem passes the page
                // to ImageRequests.cancelTree when the pager drops it.
                ImageRequests.track(image, apiClient.loadBitmap(url, new ApiCallback<Bitmap>() {
                    @Override
                    public void onSuccess(Bitmap response) {
                        if (url.equals(image.getTag())) revealBitmap(image, progress, response);
                    }

                    @Override
                    public void onFailure(ApiException error) {
                        if (!url.equals(image.getTag())) return;
                        progress.setVisibility(View.GONE);
                        Toast.makeText(PhotoViewerActivity.this, R.string.photo_load_error, Toast.LENGTH_SHORT).show();
                    }
                }));
            }
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The map entry is dropped first, so the exit transition cannot use an image that is
            // being removed.
            pageImages.remove(position);
            ImageRequests.cancelTree((View) object);
            container.removeView((View) object);
        }
    }
}
