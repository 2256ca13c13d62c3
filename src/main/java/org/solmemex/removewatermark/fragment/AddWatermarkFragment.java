/*
 * Hosts the MotionView canvas that holds the watermark layers and is the editing API the owning
 * activity calls. It adds image and text entities, edits the selected one and exports all entities
 * as Template or AddWatermarkModel lists. Selection changes flow back to
 * EditMediaActivityAddWaterMark through the MotionView callback, which tells the activity which
 * control area to show. Text edits follow one order: change the layer's font or text, call
 * updateEntity, then invalidate the view. Playback times passed to updateEntityVisibility hide
 * entities outside their time range, computed on a background task with at most one run at a time.
 */
package org.solmemex.removewatermark.fragment;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solmemex.removewatermark.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.solmemex.removewatermark.activity.EditMediaActivityAddWaterMark;
import org.solmemex.removewatermark.adapter.FontAdapter;
import org.solmemex.removewatermark.components.widget.MotionView;
import org.solmemex.removewatermark.components.widget.entity.DurationSettings;
import org.solmemex.removewatermark.components.widget.entity.ImageEntity;
import org.solmemex.removewatermark.components.widget.entity.TextEntity;
import org.solmemex.removewatermark.dialogs.ColorPickerDialog;
import org.solmemex.removewatermark.dialogs.TextInputDialog;
import org.solmemex.removewatermark.model.AddWatermarkModel;
import org.solmemex.removewatermark.model.Constants;
import org.solmemex.removewatermark.model.Font;
import org.solmemex.removewatermark.model.GalleryContentModel;
import org.solmemex.removewatermark.model.IFragmentLoader;
import org.solmemex.removewatermark.model.Layer;
import org.solmemex.removewatermark.model.SerializablePoint;
import org.solmemex.removewatermark.model.Template;
import org.solmemex.removewatermark.model.TextLayer;
import org.solmemex.removewatermark.util.AppUtils;
import org.solmemex.removewatermark.util.FontProvider;

/**
 * This fragment wraps MotionView, which holds the watermark layers.
 */
public class AddWatermarkFragment extends BaseFragment implements TextInputDialog.TextInputListener {

    protected MotionView motionView;

    private FontProvider fonts;
    private View rootView;

    /**
     * that listener is used to track events happening to current selected entity (layer)
     */
    private final MotionView.MotionViewCallback motionViewCallback = new MotionView.MotionViewCallback() {

        @Override
        public void onEntitySelected(@Nullable DurationSettings entity) {
            // Only this activity type receives filter actions. A text selection shows the text
            // controls, an image selection shows the image controls, and null or any other entity
            // type returns to the main area.
            if (getActivity() instanceof EditMediaActivityAddWaterMark) {
                if (entity instanceof TextEntity)
                    ((EditMediaActivityAddWaterMark) getActivity()).onFilterAction(Constants.FilterTypeShowTextArea, entity);
                else if (entity instanceof ImageEntity)
                    ((EditMediaActivityAddWaterMark) getActivity()).onFilterAction(Constants.FilterTypeShowImageArea, entity);
                else
                    ((EditMediaActivityAddWaterMark) getActivity()).onFilterAction(Constants.FilterTypeShowMainArea, null);
            }
        }

        @Override
        public void onEntityDoubleTap(@NonNull DurationSettings entity) {
            // The dialog opens only if the current selection is a text entity, so double tapping
            // an image shows nothing.
            showTextInputDialog();
        }
    };

    /**
     * Returns null both when the view has not been created yet and when nothing, or a non-text
     * entity, is selected.
     */
    @Nullable
    private TextEntity getSelectedTextEntity() {
        if (motionView != null && (motionView.getSelectedEntity() instanceof TextEntity)) {
            return (TextEntity) motionView.getSelectedEntity();
        } else {
            return null;
        }
    }

    /**
     * Follows the same null rules as the text variant, for image entities.
     */
    @Nullable
    private ImageEntity getSelectedImageEntity() {
        if (motionView != null && (motionView.getSelectedEntity() instanceof ImageEntity)) {
            return (ImageEntity) motionView.getSelectedEntity();
        } else {
            return null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is inflated once and kept, so the retained instance set in BaseFragment
        // returns the same view after the activity is recreated. initViews still runs each time to
        // rebuild the font provider and rebind the MotionView and its callback.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.fragment_add_watermark, container, false);

        initViews(rootView);
        return rootView;
    }

    private void initViews(View rootView) {
        fonts = new FontProvider(getResources());
        motionView = (MotionView) rootView.findViewById(R.id.main_motion_view);
        motionView.setMotionViewCallback(motionViewCallback);

        // Tells the activity that the canvas exists, so it can start calling the methods here that
        // dereference motionView.
        if (getActivity() instanceof IFragmentLoader)
            ((IFragmentLoader) getActivity()).onFragmentLoaded(AddWatermarkFragment.class.getName());
    }

    public boolean isMotionViewReady() {
        return motionView != null;
    }

    public void reset() {
        resetSelectedEntity();
        motionView.reset();
    }

    public void addImageLayerFromTemplate(final Bitmap bitmap, Template template) {
        // Posted to the view's message queue, so the entity is built later on the UI thread using
        // the view's width and height at that time. The template supplies scale, flip, rotation
        // and transparency.
        motionView.post(new Runnable() {
            @Override
            public void run() {
                Layer layer = new Layer();
                layer.setScale(template.ScaleFactor);
                layer.setFlipped(template.Flipped);
                layer.setRotationInDegrees(template.Rotation);

                ImageEntity entity = new ImageEntity(layer, bitmap, motionView.getWidth(), motionView.getHeight(), template);
                entity.setTransparency(template.Transparency);
                entity.id = nextEntityId();

                motionView.addEntityFromTemplate(entity, template);
            }
        });
    }


    public void addImageLayer(final Bitmap bitmap, final GalleryContentModel galleryContentModel) {

        if (motionView == null) return;
        motionView.post(new Runnable() {
            @Override
            public void run() {

                // The picked media is recorded as recently used each time it is added as a layer.
                AppUtils.updateRecentMediaList(Constants.MediaTypeImage, galleryContentModel);


                Layer layer = new Layer();
                ImageEntity entity = new ImageEntity(layer, bitmap, motionView.getWidth(), motionView.getHeight(), galleryContentModel);
                entity.id = nextEntityId();

                // Unlike the template path, position comes from addEntityAndPosition rather than
                // from a stored center.
                motionView.addEntityAndPosition(entity);
            }
        });
    }

    public void addTextLayer() {

        TextLayer layer = createDefaultTextLayer();

        TextEntity entity = new TextEntity(
                layer,
                motionView.getWidth(),
                motionView.getHeight(),
                fonts);

        entity.id = nextEntityId();

        motionView.addEntityAndPosition(entity);

        // Halves the new entity's center y, so a center at (540, 800) becomes (540, 400) and fresh
        // text sits nearer the top edge.
        PointF point = entity.absoluteCenter();
        point.y *= 0.5F;
        entity.moveCenterTo(point);
        motionView.invalidate();

        // The text dialog opens right away, but only if the new entity is now the selected text
        // entity.
        showTextInputDialog();
    }

    /**
     * Unlike addTextLayer, this runs synchronously without a post and uses the given layer as is,
     * keeping its stored font and text.
     */
    public void addTextLayerFromTemplate(TextLayer layer, Template template) {

        TextEntity entity = new TextEntity(
                layer,
                motionView.getWidth(),
                motionView.getHeight(),
                fonts);

        entity.id = nextEntityId();

        motionView.addEntityFromTemplate(entity, template);

        motionView.invalidate();
    }

    /**
     * Default style for new text layers: black color, the provider's default font name, and a size
     * that increaseSelectedTextSize and decreaseSelectedTextSize later step by 0.008.
     */
    private TextLayer createDefaultTextLayer() {
        TextLayer textLayer = new TextLayer();
        Font font = new Font();
        font.setColor(Color.BLACK);
        font.setSize(0.075F);
        font.setTypeface(fonts.getDefaultFontName());
        textLayer.setFont(font);
        return textLayer;
    }

    /**
     * Return does not repeat entity id of already exist entities.
     *
     * @return new entity id.
     */
    private int nextEntityId() {
        // Returns one more than the largest id in use, or 1 when there are no entities. For ids 1,
        // 4, 2, maxId goes from 1 to 2 at id 1, from 2 to 5 at id 4, and stays 5 at id 2, so 5 is
        // returned. Ids below the maximum that were freed by deletion are not reused.
        final List<DurationSettings> entities = motionView.getEntities();
        int maxId = 1;
        for (int i = 0; i < entities.size(); i++) {
            if (entities.get(i).id >= maxId) {
                maxId = entities.get(i).id + 1;
            }
        }

        return maxId;
    }

    /**
     * The delete, clone, flip and bring-to-front actions all return quietly when nothing is
     * selected and otherwise defer to the matching MotionView call.
     */
    public void deleteSelectedEntity() {
        DurationSettings entity = motionView.getSelectedEntity();
        if (entity != null) {
            motionView.deleteEntity(entity);
        }
    }

    public void cloneSelectedEntity() {
        DurationSettings entity = motionView.getSelectedEntity();
        if (entity != null) {
            motionView.cloneSelectedEntity();
        }
    }

    public void flipSelectedEntity() {
        DurationSettings entity = motionView.getSelectedEntity();
        if (entity != null) {
            motionView.flipSelectedEntity();
        }
    }

    public void resetSelectedEntity() {
        // Unlike the other selection actions, this one checks motionView for null first, so it can
        // be called before the view exists.
        if (motionView != null) {
            DurationSettings entity = motionView.getSelectedEntity();
            if (entity != null) {
                motionView.unselectEntity();
            }
        }
    }

    public void bringSelectedToFront() {
        DurationSettings entity = motionView.getSelectedEntity();
        if (entity != null) {
            motionView.moveSelectedToFront();
        }
    }

    /**
     * Snapshots every entity as a Template, in the order of the view's entity list. Rotation,
     * scale and flip are always saved. Images with a non-empty content path also save transparency
     * and gallery content, text entities save font and text, and every entity gets a center point.
     */
    public ArrayList<Template> getTemplates() {

        ArrayList<Template> templates = new ArrayList<>();

        if (motionView.getEntities() != null) {

            if (motionView.getEntities().size() > 0) {

                for (int i = 0; i < motionView.getEntities().size(); i++) {

                    DurationSettings entity = motionView.getEntities().get(i);

                    Template template = new Template();
                    template.Rotation = entity.getLayer().getRotationInDegrees();
                    template.ScaleFactor = entity.getLayer().getScale();
                    template.Flipped = entity.getLayer().isFlipped();

                    if (entity instanceof ImageEntity) {

                        // An image entity without a usable content path still yields a template,
                        // only without transparency or gallery content.
                        if (entity.getGalleryContentModel() != null)
                            if (entity.getGalleryContentModel().ContentPath != null)
                                if (entity.getGalleryContentModel().ContentPath.length() > 0) {
                                    template.Transparency = ((ImageEntity) entity).getTransparency();
                                    template.GalleryContentModel = entity.getGalleryContentModel();
                                }
                    } else if (entity instanceof TextEntity) {

                        TextEntity text = (TextEntity) entity;


                        template.Font = text.getTextLayer().getFont();
                        template.Text = text.getTextLayer().getText();
                    }

                    ArrayList<PointF> points = entity.getPoints();

                    // The midpoint of points 0 and 2 is stored as the center.
                    PointF point1 = points.get(0);
                    PointF point2 = points.get(2);

                    // The cast binds to the sum, so the sum is truncated before the integer
                    // division: x values 3.0 and 10.6 give (int) 13.6 = 13, and 13 / 2 = 6.
                    int centerX = (int) (point2.x + point1.x) / 2;
                    int centerY = (int) (point2.y + point1.y) / 2;

                    SerializablePoint centerPoint = new SerializablePoint();
                    centerPoint.x = centerX;
                    centerPoint.y = centerY;

                    template.CenterPosition = centerPoint;
                    templates.add(template);
                }

            }
        }

        return templates;
    }

    public int getCanvasWidth() {
        return motionView.getWidth();
    }

    public int getCanvasHeight() {
        return motionView.getHeight();
    }

    /**
     * Builds the export description of each entity: canvas size, rotation, scale, flip, start and
     * end times, transparency, gallery content and five integer points. Returns an empty list when
     * the view is missing or holds no entities.
     */
    public ArrayList<AddWatermarkModel> getWatermarkModels() {
        ArrayList<AddWatermarkModel> models = new ArrayList<>();
        if (motionView != null && motionView.getEntities() != null) {
            if (motionView.getEntities().size() > 0) {
                for (int i = 0; i < motionView.getEntities().size(); i++) {
                    DurationSettings entity = motionView.getEntities().get(i);
                    AddWatermarkModel model = new AddWatermarkModel();
                    model.CanvasHeight = entity.canvasHeight;
                    model.CanvasWidth = entity.canvasWidth;
                    model.Rotation = entity.getLayer().getRotationInDegrees();
                    model.ScaleFactor = entity.getLayer().getScale();
                    model.COOrdinates = new ArrayList<>();
                    model.Flipped = entity.getLayer().isFlipped();
                    model.StartTime = entity.startTime;
                    model.EndTime = entity.endTime;
                    if (entity instanceof ImageEntity) {
                        model.Transparency = ((ImageEntity) entity).getTransparency();
                    } else if (entity instanceof TextEntity) {
                        TextEntity textEntity = (TextEntity) entity;
                        // Text opacity is stored in the font, so it is copied into the same
                        // Transparency field that images use.
                        model.Transparency = textEntity.getTextLayer().getFont().getOpacity();
                        // Text entities are also prepared for export here, keyed by their position
                        // in the list, as a side effect of building the models.
                        textEntity.prepareForExport(getActivity(), i);
                    }

                    model.GalleryContentModel = entity.getGalleryContentModel();

                    // ArrayList of 5 points

                    ArrayList<PointF> points = entity.getPoints();

                    // Each coordinate is truncated toward zero by the int cast, so 120.9 becomes
                    // 120.
                    SerializablePoint point1 = new SerializablePoint();
                    point1.x = (int) points.get(0).x;
                    point1.y = (int) points.get(0).y;

                    SerializablePoint point2 = new SerializablePoint();
                    point2.x = (int) points.get(1).x;
                    point2.y = (int) points.get(1).y;

                    SerializablePoint point3 = new SerializablePoint();
                    point3.x = (int) points.get(2).x;
                    point3.y = (int) points.get(2).y;

                    SerializablePoint point4 = new SerializablePoint();
                    point4.x = (int) points.get(3).x;
                    point4.y = (int) points.get(3).y;

                    SerializablePoint point5 = new SerializablePoint();
                    point5.x = (int) points.get(4).x;
                    point5.y = (int) points.get(4).y;

                    model.COOrdinates.add(point1);
                    model.COOrdinates.add(point2);
                    model.COOrdinates.add(point3);
                    model.COOrdinates.add(point4);
                    model.COOrdinates.add(point5);

                    // Height runs from point 2 to point 3 and width from point 1 to point 2, in
                    // truncated pixels. Points (10,20), (110,20) and (110,70) give width 100 and
                    // height 50.
                    model.TotalHeight = point3.y - point2.y;
                    model.TotalWidth = point2.x - point1.x;

                    models.add(model);
                }

                return models;
            }
        }

        return new ArrayList<>();
    }

    /**
     * A selected text entity takes the value as its font opacity, otherwise a selected image takes
     * it as transparency. With no selection nothing changes.
     */
    public void setSelectedOpacity(int opacity) {

        TextEntity textEntity = getSelectedTextEntity();
        if (textEntity != null) {
            textEntity.getTextLayer().getFont().setOpacity(opacity);
            textEntity.updateEntity();
            motionView.invalidate();
        } else {
            final ImageEntity imageEntity = getSelectedImageEntity();
            if (imageEntity != null) {
                imageEntity.setTransparency(opacity);
                motionView.invalidate();
            }
        }
    }

    public void increaseSelectedTextSize() {
        final TextEntity textEntity = getSelectedTextEntity();
        if (textEntity != null) {
            // Each call changes the size by a fixed step of 0.008, followed by updateEntity and
            // invalidate, the same order used by every text edit here.
            textEntity.getTextLayer().getFont().increaseSize(0.008F);
            textEntity.updateEntity();
            motionView.invalidate();
        }
    }

    public void decreaseSelectedTextSize() {
        final TextEntity textEntity = getSelectedTextEntity();
        if (textEntity != null) {
            textEntity.getTextLayer().getFont().decreaseSize(0.008F);
            textEntity.updateEntity();
            motionView.invalidate();
        }
    }

    /**
     * Returns without showing anything when no text entity is selected. The picker is seeded with
     * the color masked to its RGB bits and zero-padded by %06X, so 0xFF12AB34 is sent as #12AB34
     * and black as #000000.
     */
    public void showColorPicker() {
        final TextEntity textEntity = getSelectedTextEntity();
        if (textEntity == null) {
            return;
        }

        // Passing hex color string to picker (alpha channel removed)
        final ColorPickerDialog colorPickerDialog = ColorPickerDialog.newInstance(
                String.format("#%06X", (0xFFFFFF & textEntity.getTextLayer().getFont().getColor())));

        colorPickerDialog.listener = new ColorPickerDialog.ColorSelectionListener() {

            @Override
            public void onColorSelected(@NonNull String color) {
                // The selection is looked up again because it may have changed while the dialog
                // was open. A picked #RRGGBB string parses back to a fully opaque color.
                final TextEntity textEntity = getSelectedTextEntity();
                if (textEntity != null) {
                    textEntity.getTextLayer().getFont().setColor(Color.parseColor(color));
                    textEntity.updateEntity();
                    motionView.invalidate();
                }
            }

            // The plain color picker ignores the shadow callbacks.
            @Override
            public void onShadowChecked(@NonNull boolean checked) {

            }

            @Override
            public void onShadowColorSelected(@NonNull String color) {

            }
        };
        colorPickerDialog.show(getChildFragmentManager(), ColorPickerDialog.class.getName());
    }

    public DurationSettings getSelectedEntity() {
        return motionView.getSelectedEntity();
    }

    /**
     * Copies start and end times onto the entity in the view that has the same id, since the
     * passed object may be a different instance. An id with no match changes nothing.
     */
    public void updateEntityTiming(DurationSettings entity) {
        for (int i = 0; i < motionView.getEntities().size(); i++) {
            if (motionView.getEntities().get(i).id == entity.id) {
                motionView.getEntities().get(i).startTime = entity.startTime;
                motionView.getEntities().get(i).endTime = entity.endTime;
                break;
            }
        }
    }

    /**
     * Seeded with the current shadow flag and the shadow color stripped of alpha, as in
     * showColorPicker. Only the shadow callbacks act, and each applies its change at once,
     * followed by updateEntity and a redraw.
     */
    public void showShadowPicker() {
        final TextEntity textEntity = getSelectedTextEntity();
        if (textEntity == null) {
            return;
        }

        final int shadowColor = textEntity.getTextLayer().getFont().ShadowColor;
        // Passing hex color string to picker (alpha channel removed)
        final ColorPickerDialog colorPickerDialog = ColorPickerDialog.newInstanceWithShadow(
                textEntity.getTextLayer().getFont().ApplyShadow,
                String.format("#%06X", (0xFFFFFF & shadowColor)));

        colorPickerDialog.listener = new ColorPickerDialog.ColorSelectionListener() {

            @Override
            public void onColorSelected(@NonNull String color) {

            }

            @Override
            public void onShadowChecked(@NonNull boolean checked) {
                final TextEntity textEntity = getSelectedTextEntity();
                if (textEntity != null) {
                    textEntity.getTextLayer().getFont().ApplyShadow = checked;
                    textEntity.updateEntity();
                    motionView.invalidate();
                }
            }

            @Override
            public void onShadowColorSelected(@NonNull String color) {
                final TextEntity textEntity = getSelectedTextEntity();
                if (textEntity != null) {
                    textEntity.getTextLayer().getFont().ShadowColor = Color.parseColor(color);
                    textEntity.updateEntity();
                    motionView.invalidate();
                }
            }
        };
        colorPickerDialog.show(getChildFragmentManager(), ColorPickerDialog.class.getName());
    }

    public void showFontPicker() {
        // The same list backs the adapter and the click handler, so the clicked position indexes
        // straight into fontList.
        final List<String> fontList = fonts.getFontNames();
        FontAdapter fontAdapter = new FontAdapter(getActivity(), fontList, fonts);

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.select_font)
                .setAdapter(fontAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final TextEntity textEntity = getSelectedTextEntity();
                        if (textEntity != null) {
                            textEntity.getTextLayer().getFont().setTypeface(fontList.get(which));
                            textEntity.updateEntity();
                            motionView.invalidate();
                        }
                    }
                })
                .show();
    }

    public void showTextInputDialog() {
        final TextEntity textEntity = getSelectedTextEntity();
        if (textEntity != null) {
            String text = textEntity.getTextLayer().getText();
            // This fragment is passed as the listener, so the confirmed text comes back through
            // setSelectedText.
            TextInputDialog textInputDialog = TextInputDialog.newInstance(text, getString(R.string.text_enter_logo_text), this);
            textInputDialog.show(getChildFragmentManager(), TextInputDialog.class.getName());
        }
    }

    @Override
    public void setSelectedText(@NonNull String text) {
        final TextEntity textEntity = getSelectedTextEntity();
        if (textEntity != null) {
            TextLayer textLayer = textEntity.getTextLayer();
            // Unchanged text returns early and skips updateEntity and the redraw.
            if (text.equals(textLayer.getText())) {
                return;
            }

            textLayer.setText(text);
            textEntity.updateEntity();
            motionView.invalidate();
        }
    }

    /**
     * The last time whose visibility result was applied; a new request for the same time is
     * skipped.
     */
    private volatile long currentTime = 0L;
    /**
     * True while an UpdateVisibilityTask is running, which limits the work to one task at a time.
     */
    private boolean checking = false;
    /**
     * The newest time requested while a task was running, or -1 when no request is waiting.
     */
    private long pendingTime = -1L;

    /**
     * Coalesces frequent time updates. A request for the last applied time is ignored, a new time
     * starts a task when none is running, and otherwise the time only overwrites pendingTime. If
     * the task for 100 is running and 200 and then 300 arrive, pendingTime ends at 300, so 200 is
     * never processed.
     */
    public void updateEntityVisibility(long time) {
        if (getView() == null || motionView == null) return;

        if (currentTime == time) return;

        if (!checking) {
            // Clearing pendingTime here means a time that onPostExecute passes back in is not run
            // a second time.
            pendingTime = -1;
            checking = true;
            new UpdateVisibilityTask(time, new WeakReference<>(this)).execute();
        } else {
            pendingTime = time;
        }
    }

    private static class UpdateVisibilityTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Held weakly so a running task does not keep a destroyed fragment alive.
         */
        private WeakReference<AddWatermarkFragment> fragmentRef;
        private long targetTime = 0L;

        UpdateVisibilityTask(long time, WeakReference<AddWatermarkFragment> fragmentRef) {
            this.targetTime = time;
            this.fragmentRef = fragmentRef;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // THRESHOLD widens each range by 100 on both sides. With start 1000 and end 2000,
            // target 950 stays shown (900 ≤ 950 ≤ 2100) but 2150 is hidden. Only start and end
            // both equal to 0 counts as untimed; start and end both 500 give a range of 400 to
            // 600.
            final long THRESHOLD = 100L;
            boolean changed = false;
            if (fragmentRef.get() == null || fragmentRef.get().motionView == null) {
                return changed;
            }
            for (DurationSettings entity : fragmentRef.get().motionView.getEntities()) {
                // entities without timing are always shown, others only inside their time range
                boolean hidden = !((entity.startTime == entity.endTime && entity.startTime == 0L) ||
                        (entity.startTime - THRESHOLD <= targetTime && entity.endTime + THRESHOLD >= targetTime));
                // The result is true if any entity's hidden flag flipped, which decides whether a
                // redraw is needed.
                if (!changed && entity.hidden != hidden)
                    changed = true;
                entity.hidden = hidden;
            }
            return changed;
        }

        /**
         * Runs on the main thread. It records the applied time, frees the single-task slot and
         * starts the waiting time, if any, at once. The view is redrawn only when some flag
         * changed.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (fragmentRef.get() == null || fragmentRef.get().motionView == null) return;

            fragmentRef.get().currentTime = targetTime;
            fragmentRef.get().checking = false;
            if (fragmentRef.get().pendingTime != -1)
                fragmentRef.get().updateEntityVisibility(fragmentRef.get().pendingTime);

            if (result) {
                fragmentRef.get().motionView.invalidate();
            }
        }
    }
}
