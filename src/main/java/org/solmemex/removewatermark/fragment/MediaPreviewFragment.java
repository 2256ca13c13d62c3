/*
 * Previews one media item, either a still image scaled and centered in a zoomable image view or a
 * video played through a MediaPlayer onto a zoomable texture view, and reports progress to the
 * hosting activity through IMediaEditor. The media type decides the layout inflated in
 * onCreateView and the setup run after the first layout pass, so view sizes are known when
 * decoding or sizing. For video, each new surface texture gets a fresh MediaPlayerWrapper and
 * MediaPlayer, and the listeners installed in onPrepared handle pending seeks, pending starts,
 * completion and errors. The play button's tag ("paused" or "playing") is the shared play state
 * that the click handler, seek bar, seekTo, onResume and onCompletion all read and flip. Position
 * and play state saved in onPause and in the instance state are applied when the next player is
 * prepared.
 */
package org.solmemex.removewatermark.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solmemex.removewatermark.R;
import com.solmemex.zoomableview.ZoomableImageView;
import com.solmemex.zoomableview.ZoomableTextureView;

import java.io.File;
import java.io.IOException;

import org.solmemex.removewatermark.RemoveLogoApplication;
import org.solmemex.removewatermark.util.AppUtils;
import org.solmemex.removewatermark.util.BitmapUtils;
import org.solmemex.removewatermark.util.DialogHelper;
import org.solmemex.removewatermark.util.MediaPlayerWrapper;
import org.solmemex.removewatermark.model.Constants;
import org.solmemex.removewatermark.model.EditMediaModel;
import org.solmemex.removewatermark.model.IMediaEditor;
import org.solmemex.removewatermark.model.SerializableRect;

public class MediaPreviewFragment extends BaseFragment implements TextureView.SurfaceTextureListener {
    /**
     * Bundle key under which newInstance stores the EditMediaModel and onCreate reads it back.
     */
    private static final String ARG_PARAM1 = "IntentData Remove WaterMark";

    /**
     * Current media session; its MediaType selects the video or image branch in nearly every
     * method, so it must be set before onCreateView runs.
     */
    private EditMediaModel editMedia;
    /**
     * Size of the texture view captured the first time updateVideoLayout runs and reused
     * afterwards, because that method then shrinks the texture view itself and a fresh measurement
     * would no longer be the full available area.
     */
    private int viewWidth, viewHeight;
    private IMediaEditor listener;

    /**
     * Playback position in milliseconds and play state, recorded in onPause, persisted in
     * onSaveInstanceState and reapplied in onResume or when the next surface arrives.
     */
    private int savedPosition;
    private boolean wasPlaying;

    /**
     * Created empty in onCreate (only when arguments exist) and replaced with a new empty one
     * whenever setMedia loads a video.
     */
    public SerializableRect selectionRect = null;
    /**
     * Cleared by the seek bar before a user seek; onSeekComplete restarts playback only while it
     * is true.
     */
    private boolean seekPending = false;

    /**
     * Null until the first surface texture is available, so the play button shows a wait toast
     * until then.
     */
    private MediaPlayerWrapper player;
    /**
     * Surface wrapping the texture view's SurfaceTexture, kept across players so it can be
     * released when replaced.
     */
    private Surface surface;

    private ZoomableTextureView textureView;
    private ZoomableImageView imageView;

    public MediaPreviewFragment() {
    }

    /**
     * Packs the session into the arguments bundle so it survives fragment re-creation.
     */
    public static MediaPreviewFragment newInstance(EditMediaModel editSession) {
        MediaPreviewFragment fragment = new MediaPreviewFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1, editSession);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            editMedia = (EditMediaModel) getArguments().getSerializable(ARG_PARAM1);
            // The selection rect is only created when arguments exist, so it stays null for a
            // fragment built without newInstance.
            selectionRect = new SerializableRect();
        }
        // Restores the position and play state written by onSaveInstanceState under the same two
        // keys.
        if (savedInstanceState != null) {
            savedPosition = savedInstanceState.getInt("videoPositionBeforeResume");
            wasPlaying = savedInstanceState.getBoolean("wasPlayingBeforeResume");
        }
    }

    /**
     * Context overload used on API 23 and later; the Activity overload below covers older
     * platforms, and both require the host to implement IMediaEditor or attachment fails with a
     * RuntimeException.
     */
    @TargetApi(23)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof IMediaEditor) {
            listener = (IMediaEditor) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof IMediaEditor) {
            listener = (IMediaEditor) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the listener after detach makes every notification site, which checks for null,
        // skip silently.
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment (media type 70 is video)
        if (editMedia.MediaType == Constants.MediaTypeVideo) {
            return inflater.inflate(R.layout.fragment_edit_video_preview, container, false);
        } else {
            return inflater.inflate(R.layout.fragment_edit_image_preview, container, false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("videoPositionBeforeResume", savedPosition);
        outState.putBoolean("wasPlayingBeforeResume", wasPlaying);

    }

    @Override
    public void onPause() {
        super.onPause();
        if (player != null) {
            // Capturing position and play state before pausing lets onResume or a new surface pick
            // up at the same frame.
            savedPosition = player.getCurrentPosition();
            wasPlaying = player.isPlaying();
            player.pause();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Views are looked up by id below, so nothing can be restored before the view exists.
        if (getView() == null) {
            return;

        }
        // Restores only when there is something to restore, either a running video or a nonzero
        // position, and only once a player exists.
        if ((wasPlaying || savedPosition > 0) && player != null) {
            // be sure to set position
            player.seekTo(savedPosition);

            ((SeekBar) getView().findViewById(R.id.media_seek_bar)).setProgress(player.getCurrentPosition());
            ((TextView) getView().findViewById(R.id.txt_video_progress)).setText(AppUtils.formatDuration((long) savedPosition));

            // Forcing the tag to "paused" makes the click below take the start branch, which
            // switches the icon to pause, calls startPlayback (tag "playing") and posts the
            // progress updater.
            getView().findViewById(R.id.btn_play_pause).setTag("paused");
            if (wasPlaying) {
                player.startPlayback();
                // always set play button and start playback
                getView().findViewById(R.id.btn_play_pause).performClick();
            }
        }
        // Redraws whichever preview view this fragment set up; only one of the two fields is
        // assigned for a given media type.
        if (textureView != null) {
            textureView.invalidate();
        } else if (imageView != null) {
            imageView.invalidate();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the video branch ever creates a player, so image previews have nothing to release.
        if (editMedia.MediaType == Constants.MediaTypeVideo) {
            if (player != null && player.getPlayer() != null) {
                // Reset and release are guarded separately so a failing reset still lets release
                // run, and the wrapper is then cleared so later code sees no player.
                try {
                    player.getPlayer().reset();
                } catch (Exception ignored) {
                }
                try {
                    player.getPlayer().release();
                } catch (Exception ignored) {
                }
                player.setPlayer(null);
                player.setPrepared(false);
            }
        }

    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Setup waits for the first global layout so view and texture sizes are nonzero for
        // scaling and fitting; the listener removes itself so setup runs once per view.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                if (view.getViewTreeObserver().isAlive()) {
                    // removeOnGlobalLayoutListener exists only from Jelly Bean on; older releases
                    // use the deprecated name.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
                initPreview(view);
            }
        });

    }

    private void initPreview(View view) {
        if (editMedia.MediaType == Constants.MediaTypeVideo) {
            setupVideo(view);
        } else {
            setupImage(view);
        }
    }

    /**
     * Decodes the image file scaled to the fragment's size, centers it with margins and notifies
     * the listener after the image view has laid out.
     */
    private void setupImage(View view) {
        imageView = (ZoomableImageView) view.findViewById(R.id.image_view);

        try {
            int displayWidth = view.getWidth();
            int displayHeight = view.getHeight();
            Uri imageUri = Uri.fromFile(new File(editMedia.EditingMedia.ContentPath));

            Bitmap bitmap = BitmapUtils.decodeScaled(imageUri, view.getContext(), displayHeight, displayWidth);
            int h = bitmap.getHeight();
            int w = bitmap.getWidth();
            // Half of the leftover space becomes the start and top margin; for a 1080x1920 view
            // and a 1080x810 bitmap, diffWidth is 0 and diffHeight is 1110, giving a top margin of
            // 555.
            int diffWidth = displayWidth - w;
            int diffHeight = displayHeight - h;

            LinearLayout.LayoutParams llParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
            AppUtils.setMarginStart(getActivity(), llParams, (diffWidth / 2));
            llParams.topMargin = diffHeight / 2;


            ((ImageView) view.findViewById(R.id.image_view)).setImageBitmap(bitmap);

            // onMediaLoaded is sent only after the image view lays out with its new margins and
            // bitmap, so the listener sees final sizes.
            view.findViewById(R.id.image_view).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    // The callback can fire after the fragment's view is gone; without a view
                    // there is nothing to unregister from.
                    if (getView() == null) {
                        return;
                    }
                    if (getView().findViewById(R.id.image_view).getViewTreeObserver().isAlive()) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            getView().findViewById(R.id.image_view).getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                        } else {
                            getView().findViewById(R.id.image_view).getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);
                        }
                    }
                    // Check if listener is set
                    if (listener != null) {
                        // Notify listener
                        listener.onMediaLoaded(editMedia.EditingMedia);
                    }
                }
            });
        } catch (IOException e) {
            // A decode failure only prints the trace and any other exception is dropped, so in
            // both cases the listener is never told the media loaded.
            e.printStackTrace();

        } catch (Exception ignored) {
        }
    }

    /**
     * Sets up the view for playing the video
     *
     * @param view Fragment view
     */
    private void setupVideo(View view) {

        // Wires the play/pause button and seek bar, then registers this fragment for surface
        // callbacks, which create the player; it is called again by resetViews to rebind after the
        // media changes.
        textureView = (ZoomableTextureView) view.findViewById(R.id.texture_view);
        view.findViewById(R.id.btn_play_pause).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (player != null) {
                    // The tag is the play state: "paused" starts playback with a pause icon,
                    // "playing" pauses with a play icon.
                    if (v.getTag().toString().equals("paused")) {
                        ((Button) v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pause, 0, 0, 0);
                        startPlayback(v);

                    } else if (v.getTag().toString().equals("playing")) {
                        ((Button) v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_play_arrow, 0, 0, 0);
                        player.pause(); // pauses the playback
                        v.setTag("paused");
                    }
                } else {
                    RemoveLogoApplication.getInstance().showToast(getString(R.string.wait_for_video_load), Constants.ToastTypeInfo, Toast.LENGTH_LONG);
                }
            }
        });

        ((SeekBar) view.findViewById(R.id.media_seek_bar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                // Only user drags seek; programmatic setProgress calls from the updater report
                // fromUser false and are ignored here.
                if (fromUser && player != null) {
                    if (player.isPlaying()) {
                        player.pause(); // pauses the playback
                        // While playing the tag is "playing", so this click runs the pause branch,
                        // which shows the play icon and tags the button "paused".
                        seekBar.getRootView().findViewById(R.id.btn_play_pause).performClick();
                    }
                    // Cleared so the upcoming onSeekComplete does not resume playback after a user
                    // seek.
                    seekPending = false;
                    player.seekTo(progresValue);
                    // update current progress value
                    ((TextView) seekBar.getRootView().findViewById(R.id.txt_video_progress))
                            .setText(AppUtils.formatDuration((long) progresValue));

                    // The listener receives the dragged position in milliseconds, the same unit
                    // the seek bar uses since its max is the duration.
                    if (listener != null) {
                        // Notify listener
                        listener.onVideoPlaying((long) progresValue);
                    }
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        textureView.setSurfaceTextureListener(this);
    }

    /**
     * Starts the playback on view
     */
    private void startPlayback(View v) {
        // The tag change and the posted updater keep the button and seek bar in step with the
        // player; the updater keeps rescheduling itself only while the player reports playing.
        player.startPlayback();
        v.setTag("playing");

        // start progress updater
        v.post(progressUpdater);
    }

    /**
     * Seeks to the provided position and pauses the playback
     */
    public void seekTo(final long progress) {
        // Seeks, moves the seek bar and label to the position, and leaves the video paused with a
        // play icon whatever the prior state.
        final Runnable work = new Runnable() {

            @Override
            public void run() {
                if (getView() != null) {
                    player.seekTo((int) progress);
                    ((SeekBar) getView().findViewById(R.id.media_seek_bar)).setProgress((int) progress);
                    ((TextView) getView().findViewById(R.id.txt_video_progress))
                            .setText(AppUtils.formatDuration(progress));

                    View btnPlayPause = getView().findViewById(R.id.btn_play_pause);
                    if (btnPlayPause.getTag().toString().equals("playing")) {
                        ((Button) btnPlayPause)
                                .setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_play_arrow, 0, 0, 0);
                        btnPlayPause.setTag("paused");
                    }
                    if (player.isPlaying()) {
                        player.pause(); // pauses the playback
                    }
                }
            }
        };
        // The work is handed to runWhenReady from BaseFragment rather than run inline.
        runWhenReady(work);
    }

    /**
     * Sets the media to be previewed
     *
     * @param editSession Media object with all the information
     */
    public void setMedia(EditMediaModel editSession) {
        // Switching to a video discards the old position, play state and selection and releases
        // the current player before the new media is loaded.
        if (editSession.MediaType == Constants.MediaTypeVideo) {
            savedPosition = 0;
            wasPlaying = false;
            selectionRect = new SerializableRect();
            if (player != null) {
                player.setPrepared(false);
                player.releasePlayer();
            }
        }
        // Assigned before resetViews because setupVideo and setupImage read the new media's type
        // and path.
        editMedia = editSession;

        View view = getView();
        if (view == null) {
            return;
        }
        resetViews(view);

        // Load the video. Before the surface exists there is no player yet;
        // onSurfaceTextureAvailable then builds one for this media.
        if (editSession.MediaType == Constants.MediaTypeVideo && player != null) {
            try {
                MediaPlayer mp = new MediaPlayer();
                mp.setDataSource(editMedia.EditingMedia.ContentPath);
                player.setPlayer(mp);
                setPlayerListeners();
                // now try to set surface
                player.getPlayer().setSurface(surface);
                updateVideoLayout();
                player.getPlayer().prepare();

            } catch (IOException | IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resets all the views on the preview
     */
    private void resetViews(View view) {
        // Puts the controls back to start: seek bar at 0, label "00:00", button tagged "paused"
        // with a play icon, then rebinds the video listeners.
        if (editMedia.MediaType == Constants.MediaTypeVideo) {
            ((SeekBar) view.findViewById(R.id.media_seek_bar)).setProgress(0);
            ((TextView) view.findViewById(R.id.txt_video_progress)).setText("00:00");

            view.findViewById(R.id.btn_play_pause).setTag("paused");
            ((Button) view.findViewById(R.id.btn_play_pause))
                    .setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_play_arrow, 0, 0, 0);

            setupVideo(view);
        } else {
            ((ImageView) view.findViewById(R.id.image_view)).setImageURI(null);
            setupImage(view);
        }
    }

    /**
     * Gets the rect of the previewed media, optionally offset by its position in the layout
     *
     * @return Rect for the media on view
     */
    public Rect getVideoRect(boolean withOffset) {
        // Returns null without a view; with offset the rect is placed at the media view's left and
        // top within its parent, otherwise it starts at 0,0.
        if (getView() == null) {
            return null;
        }
        int left, top;
        int width, height;

        View view = getView();

        if (editMedia.MediaType == Constants.MediaTypeVideo) {
            View textureView = view.findViewById(R.id.texture_view);

            width = textureView.getWidth();
            height = textureView.getHeight();
            top = textureView.getTop();
            left = textureView.getLeft();

        } else {

            View imageView = view.findViewById(R.id.image_view);

            width = imageView.getWidth();
            height = imageView.getHeight();

            top = imageView.getTop();
            left = imageView.getLeft();

        }
        if (withOffset) {
            return new Rect(left, top, width + left, height + top);
        } else {
            return new Rect(0, 0, width, height);
        }
    }

    /**
     * Gets the media resulting rect by applying the provided rotation to
     * calculate the size after rotation
     *
     * @param rotation Rotation to take in account
     * @return The final rect of the media that is being rotated
     */
    public Rect getRotatedRect(int rotation) {
        // Rotates the media view's bounds about their center and returns the bounding box; for
        // bounds 0,0,200,100 and 90 degrees the result is 50,-50,150,150, width and height swapped
        // around the same center.
        if (getView() == null) {
            return null;
        }
        View view;
        if (editMedia.MediaType == Constants.MediaTypeVideo) {
            view = getView().findViewById(R.id.texture_view);
        } else {
            view = getView().findViewById(R.id.image_view);
        }

        Rect rect = new Rect(view.getLeft(), view.getTop(),
                view.getRight(), view.getBottom());

        RectF source = new RectF(rect.left, rect.top, rect.right, rect.bottom);
        // Zero and negative rotations return the unrotated bounds.
        if (rotation > 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(rotation, source.left + source.width() / 2, source.top
                    + source.height() / 2);
            matrix.mapRect(source);
        }
        return new Rect((int) source.left, (int) source.top, (int) source.right,
                (int) source.bottom);
    }

    /**
     * Mirrors the player's position into the seek bar, label and listener, rescheduling every 100
     * ms only while playing, so it stops on pause and restarts from startPlayback or
     * onSeekComplete.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // The posted runnable can outlive the view; without one there are no widgets to
            // update.
            if (getView() == null) return;

            int progress = player.getCurrentPosition();

            // set seekbar value
            ((SeekBar) getView().findViewById(R.id.media_seek_bar)).setProgress(progress);
            // update videos current progess
            ((TextView) getView().findViewById(R.id.txt_video_progress))
                    .setText(AppUtils.formatDuration((long) progress));

            // repeat this if playing
            if (player.isPlaying()) {
                getView().postDelayed(progressUpdater, 100); // after 100 ms
            }
            if (listener != null) {
                // Notify listener
                listener.onVideoPlaying((long) progress);
            }
        }
    };

    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surface, int width, int height) {

        // Every new surface gets a new wrapper and MediaPlayer for the current media path. The
        // position and play state kept by onPause or the saved state apply once it is prepared.
        player = new MediaPlayerWrapper();
        // The saved position is handed to the new wrapper before the MediaPlayer exists;
        // onPrepared reads it back through getPosition and seeks to it.
        player.seekTo(savedPosition);
        // Clicking with the tag "paused" runs the start branch, asking the wrapper to start before
        // preparation; onPrepared later checks isStartPending.
        if (wasPlaying) {
            getView().findViewById(R.id.btn_play_pause).setTag("paused");
            getView().findViewById(R.id.btn_play_pause).performClick();
        }
        try {
            MediaPlayer mp = new MediaPlayer();
            mp.setDataSource(editMedia.EditingMedia.ContentPath);
            player.setPlayer(mp);
            setPlayerListeners();

            // A new Surface wraps the incoming texture unless one already exists and the device is
            // a tablet, in which case the existing Surface is reused; a replaced one is released
            // first.
            if (this.surface == null || !AppUtils.isTablet(getActivity())) {
                if (this.surface != null) {
                    this.surface.release();
                }
                this.surface = new Surface(surface);
            }
            player.getPlayer().setSurface(this.surface);
            updateVideoLayout();

            // Exceptions from prepare are dropped, so a failed prepare leaves the player
            // unprepared with no message; an IOException from setDataSource only prints its trace.
            try {
                player.getPlayer().prepare();
            } catch (IllegalArgumentException | IllegalStateException e) {

            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Installs the prepared listener, and inside it the seek, completion and error listeners, so
     * those three exist only once the player is prepared.
     */
    private void setPlayerListeners() {
        // Listen for player preparation to proceed playback
        player.getPlayer().setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {

                // A zero duration means the model has none recorded, so it is filled from the
                // prepared player.
                if (editMedia.EditingMedia.DurationInMillis == 0) {
                    editMedia.EditingMedia.DurationInMillis = mp.getDuration();
                }

                // Check if listener is set
                if (listener != null) {
                    // Notify listener
                    listener.onMediaLoaded(editMedia.EditingMedia);
                }
                // A position stored in the wrapper before preparation is applied now, then cleared
                // below so it is not replayed on a later prepare.
                if (player.getPosition() != 0) {
                    player.seekTo(player.getPosition());
                }
                // Start playback if was pending earlier
                if (player.isStartPending()) {
                    player.startPlayback();
                }
                player.setPrepared(true);
                player.setStartPending(false);
                // A stored position's seek shows its own frame; start() would seek back to the
                // position the player reports until that seek completes.
                if (player.getPosition() == 0) {
                    player.start();
                }
                player.setPosition(0);
                // Setting max to the duration in milliseconds makes seek bar progress and
                // getCurrentPosition share one unit.
                if (getView() != null) {
                    ((SeekBar) getView().findViewById(R.id.media_seek_bar)).setMax(mp.getDuration());
                }
                // When seeking
                player.getPlayer().setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        // start progress updater
                        runWhenReady(progressUpdater);
                        if (seekPending) {
                            if (getView() != null) {
                                startPlayback(getView().findViewById(R.id.btn_play_pause));
                            }
                            seekPending = false;
                        }
                    }
                });

                // When video has finished playing
                player.getPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Tagging the button "playing" before clicking forces the pause branch, so
                        // the button ends with a play icon and tag "paused", ready to replay from
                        // the start.
                        if (getView() == null) return;
                        // will pause the player and set play button
                        // onClick event will handle replay part accordingly
                        getView().findViewById(R.id.btn_play_pause).setTag("playing");
                        getView().findViewById(R.id.btn_play_pause).performClick();

                        // rewind to the start
                        player.seekTo(0);
                        ((SeekBar) getView().findViewById(R.id.media_seek_bar)).setProgress(0);
                        ((TextView) getView().findViewById(R.id.txt_video_progress)).setText(AppUtils
                                .formatDuration((long) player.getCurrentPosition()));
                    }
                });

                player.getPlayer().setOnErrorListener(new MediaPlayer.OnErrorListener() {

                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // The error name only decides whether the dialog appears; it is never
                        // shown. A "what" code outside the three handled ones leaves it empty and
                        // shows nothing.
                        String errmsg = "";
                        switch (what) {
                            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                                errmsg = "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK";
                                break;
                            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                                errmsg = "MEDIA_ERROR_SERVER_DIED";
                                break;
                            case MediaPlayer.MEDIA_ERROR_UNKNOWN:

                                switch (extra) {
                                    case MediaPlayer.MEDIA_ERROR_MALFORMED:
                                        errmsg = "MEDIA_ERROR_MALFORMED";
                                        break;
                                    case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                                        errmsg = "MEDIA_ERROR_TIMED_OUT";
                                        break;
                                    default:
                                        errmsg = "MEDIA_ERROR_UNKNOWN";
                                }
                                break;
                            default:

                                break;
                        }

                        if (errmsg.length() > 0) {

                            DialogHelper.showAlertWithAction(getActivity(), "", getString(R.string.error_message_video_preview_creation),
                                    getString(R.string.all_ok), new Runnable() {

                                        @Override
                                        public void run() {
                                            if (player != null && player.getPlayer() != null) {
                                                player.getPlayer().release();
                                            }
                                        }
                                    });

                        }
                        // Returning true marks the error handled, so MediaPlayer does not go on to
                        // call the completion listener.
                        return true;
                    }
                });
            }
        });
    }

    /**
     * Update media player's layout based on media specs
     */
    private void updateVideoLayout() {
        // Fits the video into the texture view's cached size keeping the aspect ratio and centers
        // it with margins; square videos take the full area with no margins.
        if (editMedia.MediaType == Constants.MediaTypeVideo) {
            int playWidth;
            int playHeight;
            int fixWidth = editMedia.EditingMedia.Width;
            int fixHeight = editMedia.EditingMedia.Height;
            int trueRotation = editMedia.EditingMedia.Rotation;

            // Swap width and height for rotated videos
            if (trueRotation == 90 || trueRotation == 270) {
                // Swaps width and height without a temporary copy; 1920x1080 rotated 90 becomes
                // temp 3000, width 1080, height 1920.
                int temp = fixHeight + fixWidth;
                fixWidth = temp - fixWidth;

                fixHeight = temp - fixWidth;

            }

            if (viewWidth == 0) {
                // Get the width of the media player wrapper first time we need
                viewWidth = textureView.getWidth();
                viewHeight = textureView.getHeight();
            }
            playHeight = viewHeight;
            playWidth = viewWidth;

            int marginH = 0;
            int marginV = 0;
            if (fixWidth > fixHeight) { // For landscape video
                // Original size ratio
                float ratio = (float) fixHeight / (float) fixWidth;
                playWidth = viewWidth;

                // Keep decrementing width until height fits in
                // to the surface
                while ((int) (playWidth * ratio) > viewHeight) {
                    playWidth--;
                }

                // Update height according to the ratio
                playHeight = (int) (playWidth * ratio);

                // Vertically align the video
                marginV = (viewHeight - playHeight) / 2;

            } else if (fixHeight > fixWidth) {

                float ratio = (float) fixWidth / (float) fixHeight;
                playHeight = viewHeight;

                // Keep decrementing height until width fits in
                // to the surface
                while ((int) (playHeight * ratio) > viewWidth) {
                    playHeight--;
                }

                // Update width according to the ratio
                playWidth = (int) (playHeight * ratio);

                // Horizontally align the video
                marginH = (viewWidth - playWidth) / 2;
            }

            // New params replace the texture view's size and margins on every call, which is why
            // the available area is taken from the cached viewWidth and viewHeight.
            LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
                    playWidth, playHeight);
            llParams.setMargins(marginH, marginV, marginH, marginV);
            textureView.setLayoutParams(llParams);
            textureView.invalidate();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Releases the player when the surface goes away; the next available surface builds a
        // fresh wrapper and player.
        if (player != null) {
            player.releasePlayer();
        }
        // Returning true lets TextureView release the SurfaceTexture; the Surface kept in
        // this.surface, which wraps it, is released when the next one replaces it.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * The video branch uses the textureView field assigned in setupVideo, while the image branch
     * looks the view up and returns null when it or the fragment view is missing.
     */
    public Matrix getPreviewTransformMatrix() {
        if (editMedia.MediaType == Constants.MediaTypeVideo) {
            return textureView.getTransformMatrix();
        } else {
            if (getView() == null || getView().findViewById(R.id.image_view) == null) {
                return null;
            } else {
                return ((ZoomableImageView) getView().findViewById(R.id.image_view)).getTransformMatrix();

            }
        }
    }
}
