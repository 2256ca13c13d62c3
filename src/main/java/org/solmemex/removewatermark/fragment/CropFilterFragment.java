/*
 * Hosts the crop overlay drawn over the media preview and maps its rectangles into the media's
 * pixel space. It relies on the host being an EditMediaRemoveWaterMarkActivity, whose preview
 * bounds both limit the overlay and set the preview-to-media scale. The overlay view is found by
 * id on each call, and methods that use the cached rootView need onCreateView to have run first.
 */
package org.solmemex.removewatermark.fragment;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solmemex.removewatermark.R;

import java.util.ArrayList;

import org.solmemex.removewatermark.activity.EditMediaRemoveWaterMarkActivity;
import org.solmemex.removewatermark.components.CropOverlayView;
import org.solmemex.removewatermark.model.GalleryContentModel;

public class CropFilterFragment extends BaseFragment
{
    /**
     * Inflated once and reused by later onCreateView calls; setOverlayEnabled and setOverlayLabel
     * read it directly, so they work only after the first onCreateView.
     */
    View rootView;

    public static CropFilterFragment newInstance(GalleryContentModel model)
    {
        CropFilterFragment fragment=new CropFilterFragment();
        Bundle args=new Bundle();
        args.putSerializable("IntentData Remove WaterMark",model);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if(rootView==null)
            rootView=inflater.inflate(R.layout.fragment_crop_filter,container,false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        if(getView()!=null)
            configureOverlay(getView());
    }

    /**
     * Sets a free aspect ratio, then initializes, then passes the preview rectangle as the area
     * the crop box may cover; refreshOverlay repeats the same three steps with the current bounds.
     */
    private void configureOverlay(View rootView)
    {
        Rect imageBounds=((EditMediaRemoveWaterMarkActivity)getActivity()).getPreviewBounds(false);

        ((CropOverlayView)rootView.findViewById(R.id.overlay_view)).setFixedAspectRatio(false);
        ((CropOverlayView)rootView.findViewById(R.id.overlay_view)).initialize();
        ((CropOverlayView)rootView.findViewById(R.id.overlay_view)).setBitmapRect(imageBounds);
    }

    public void setOverlayEnabled(boolean enabled)
    {
        ((CropOverlayView)rootView.findViewById(R.id.overlay_view)).setOverlayEnabled(enabled);
    }

    public void setOverlayLabel(String overlayLabel)
    {
        ((CropOverlayView)rootView.findViewById(R.id.overlay_view)).setOverlayLabel(overlayLabel);
    }

    public void refreshOverlay()
    {
        if(getView()!=null)
            configureOverlay(getView());
    }

    public void resetOverlay()
    {
        if(getView()!=null &&
                getView().findViewById(R.id.overlay_view)!=null)
            ((CropOverlayView)getView().findViewById(R.id.overlay_view)).reset();
    }

    /**
     * Maps each overlay rectangle in place from preview coordinates to media pixel coordinates and
     * returns the list, or null when there is no view. When isFinal is set and the rotation swaps
     * the sides, the rectangles are also moved into the unrotated frame.
     */
    public ArrayList<RectF> mapBoundingRects(GalleryContentModel mediaItem,
                                             Matrix appliedMatrix,
                                             boolean isFinal)
    {
        ArrayList<RectF> boundingRects=null;

        if(getView()!=null)
        {
            boundingRects=((CropOverlayView)getView().findViewById(R.id.overlay_view)).getBoundingRects();

            for(RectF bounds:boundingRects)
            {
                boolean orientationSwapped=false;

                // Inverts a scale-then-translate matrix using only its scale and translation
                // entries. With scale 2 and translation 10, a point at 50 maps back to (50-10)/2 =
                // 20.
                if(!appliedMatrix.isIdentity())
                {
                    float[]values=new float[9];
                    appliedMatrix.getValues(values);

                    Matrix inverseAppliedMatrix=new Matrix();
                    final float scaleX=1.0f/values[Matrix.MSCALE_X];
                    final float scaleY=1.0f/values[Matrix.MSCALE_Y];

                    inverseAppliedMatrix.preTranslate(-1*values[Matrix.MTRANS_X],-1*values[Matrix.MTRANS_Y]);
                    inverseAppliedMatrix.postScale(scaleX,scaleY);
                    inverseAppliedMatrix.mapRect(bounds);
                }

                Rect imageBounds=((EditMediaRemoveWaterMarkActivity)getActivity()).getPreviewBounds(false);
                RectF previewBounds=new RectF(imageBounds.left,
                        imageBounds.top,
                        imageBounds.right,
                        imageBounds.bottom);

                float xScale=0f;
                float yScale=0f;

                // Unrotated, a 1920x1080 video in a 480x270 preview scales both axes by 4, so an
                // edge at 100 moves to 400. Rotations that are not multiples of 90 leave both
                // factors at 0.
                if(mediaItem.Rotation==0)
                {
                    xScale=mediaItem.Width/previewBounds.width();
                    yScale=mediaItem.Height/previewBounds.height();
                }
                else if(mediaItem.Rotation %90==0)
                {
                    // Sides are swapped only when media and preview disagree on which side is
                    // longer. For example, 1920x1080 rotated 90 in a 270x480 preview gives xScale
                    // 1080/270 and yScale 1920/480, both 4.
                    if((mediaItem.Width>mediaItem.Height && previewBounds.width()>previewBounds.height())||
                            (mediaItem.Height>mediaItem.Width && previewBounds.height()>previewBounds.width()))
                    {
                        xScale=mediaItem.Width/previewBounds.width();
                        yScale=mediaItem.Height/previewBounds.height();
                    }
                    else
                    {
                        orientationSwapped=true;

                        xScale=mediaItem.Height/previewBounds.width();
                        yScale=mediaItem.Width/previewBounds.height();
                    }
                }

                // Scaling the preview rectangle as well makes it media-sized, so it can serve as
                // the reference for the rotation step below.
                Matrix videoMatrix=new Matrix();
                videoMatrix.postScale(xScale,yScale);
                videoMatrix.mapRect(bounds);
                videoMatrix.mapRect(previewBounds);
                videoMatrix.reset();

                //IsOrientationSwapped
                if(orientationSwapped && isFinal)
                {
                    // Rotating about the origin can leave both rectangles at negative coordinates.
                    // The rotated preview's top-left is therefore shifted to 0,0, and the crop
                    // rectangle moves with it.
                    videoMatrix.setRotate(-1*mediaItem.Rotation);
                    videoMatrix.mapRect(previewBounds);
                    videoMatrix.mapRect(bounds);

                    videoMatrix.reset();
                    videoMatrix.setTranslate(-1*previewBounds.left,-1*previewBounds.top);
                    videoMatrix.mapRect(bounds);
                }

                //Video Width and Height
                float videoWidth=!orientationSwapped ? mediaItem.Width : mediaItem.Height;
                float videoHeight=!orientationSwapped ? mediaItem.Height : mediaItem.Width;

                //Shrink the rect in 0.5 steps until it ends inside the video bounds
                if(bounds.left+bounds.width()>=videoWidth-0.5)
                    while(bounds.left+bounds.width()>=videoWidth-0.5)
                        bounds.right-=0.5f;

                // The right and bottom edges retreat in 0.5 steps until they are below the size
                // minus 0.5. With a width of 1920, a right edge at 1920.5 ends at 1919. Left and
                // top edges are left as they are.
                if(bounds.top+bounds.height()>=videoHeight-0.5)
                    while(bounds.top+bounds.height()>=videoHeight-0.5)
                        bounds.bottom-=0.5f;
            }
        }
        return boundingRects;
    }
}
