/*
 * Shows a gallery's side-view image over a colour-coded overlay, opens MapsActivity at the floor
 * whose overlay colour was tapped, and pins icons for requested spaces and for the visitor's
 * current location. Once Glide has set the side-view image, the activity reads space codes from
 * its intent, asks TateContentProvider for all spaces, and starts the beacon scanner after the SDK
 * reports initialization. Each beacon-driven highlightEntity call fetches the spaces again.
 * onSuccess draws space icons until one has been drawn, and after that places the location icon.
 * Icon positions go from fixed per-gallery coordinates in Constants through the drawable's scale
 * to margins inside the frame, so the image must be loaded and laid out first.
 */
package org.dormedex.tateapp.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.dalrovex.maps.MovinEntity;
import com.dalrovex.sdk.MovinSDKCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.dormedex.tateapp.Constants;
import org.dormedex.tateapp.R;
import org.dormedex.tateapp.TateApplication;
import org.dormedex.tateapp.client.TateContentProvider;
import org.dormedex.tateapp.models.Gallery;
import org.dormedex.tateapp.models.MapCoordinates;
import org.dormedex.tateapp.models.Space;
import org.dormedex.tateapp.utils.ColorTool;
import org.dormedex.tateapp.utils.GalleryHelper;

import retrofit2.Call;

public class MapsSideViewActivity extends BaseActivity implements View.OnTouchListener, TateContentProvider.Callback<Map<String, Space>> {

    private Gallery gallery;
    private ImageView sideView;
    private ArrayList<String> spacesCodes;
    private TateContentProvider contentProvider;
    /**
     * Set once any space icon is drawn; from then on onSuccess only handles the location code, and
     * onRestart no longer asks again.
     */
    private boolean spacesIconRendered;
    /**
     * Top-left margins of each drawn space icon, as [x, y] lists from calculateIconCoordinates;
     * the location icon is shifted when it lands exactly on one.
     */
    private ArrayList<ArrayList<Float>> spaceIconMargins;
    /**
     * Name of the last entity given to highlightEntity, looked up as a space code in onSuccess.
     */
    private String locationCode;
    /**
     * Latest spaces request handed over by onStart; cancelled in onStop and checked in onRestart.
     */
    private Call mCall;

    public MapsSideViewActivity() {
        spaceIconMargins = new ArrayList<>();
    }

    @Override
    public String getAnalyticsScreenName() {
        return String.format("%s.%s", gallery.getSlug(), Constants.ScreenName.SIDE_VIEW);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_maps_side_view);

        // The gallery must be read before recordAnalyticsScreen, because the screen name is built
        // from its slug.
        gallery = GalleryHelper.getCurrentGallery(this.getApplicationContext());

        recordAnalyticsScreen();

        TextView titleView = (TextView) findViewById(R.id.text_maps_sideview_title);
        titleView.setText(String.format(getString(R.string.map_overview_title), gallery.getFullName()));

        setImageResources();

        setOnTouchListener();
    }

    private void setImageResources() {
        sideView = (ImageView) findViewById(R.id.side_view);
        // The space lookup starts only from setResource, so getScaleFactors later finds a drawable
        // whose intrinsic size it can read.
        Glide.with(this)
                .load(Constants.MAPS_SIDEVIEWS.get(gallery.getSlug()))
                .into(new GlideDrawableImageViewTarget(sideView) {
                    @Override
                    protected void setResource(GlideDrawable resource) {
                        super.setResource(resource);

                        getHighlightedSpaces();
                    }
                });

        ImageView sideViewColours = (ImageView) findViewById(R.id.side_view_colours);
        // dontAnimate sets the overlay without a crossfade.
        Glide.with(this)
                .load(Constants.MAPS_SIDEVIEWS_COLOUR_OVERLAY.get(gallery.getSlug()))
                .dontAnimate()
                .into(sideViewColours);
    }

    private void setOnTouchListener() {
        sideView.setOnTouchListener(this);
    }

    /**
     * Requests the space map only when the intent carries a non-empty list of codes, and in every
     * case waits for SDK initialization before creating the beacon scanner, whatever flag or
     * exception the callback receives.
     */
    private void getHighlightedSpaces() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            spacesCodes = extras.getStringArrayList(Constants.KEY_MAPS_SPACES_CODE);
            if (spacesCodes != null && spacesCodes.size() > 0) {
                // The provider is created once and kept, so onRestart can reuse it for a repeat
                // request.
                if (contentProvider == null)
                    contentProvider = new TateContentProvider(getApplicationContext());
                contentProvider.getSpaces(this);
            }
        }

        TateApplication app = (TateApplication) getApplication();
        app.waitForSDKInitialization(new MovinSDKCallback() {
            @Override
            public void initialized(boolean b, Exception e) {
                // start scanning for beacons
                createBeaconScanner();
            }
        });
    }

    @Override
    protected void highlightEntity(MovinEntity entity) {
        // Each reported entity starts a fresh spaces request on a new provider; onSuccess then
        // looks the entity name up as a space code.
        locationCode = entity.getName();
        new TateContentProvider(getApplicationContext()).getSpaces(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Always false, so the touch is not consumed, and the rest of the gesture after
        // ACTION_DOWN is not delivered to this listener.
        boolean isDrawnEvent = false;

        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            int touchX = (int) event.getX();
            int touchY = (int) event.getY();

            int hotspotViewId = R.id.side_view_colours;
            // Touch coordinates taken on the side view are used unchanged to sample the overlay
            // view.
            int colour = getHotspotColor(hotspotViewId, touchX, touchY);

            ColorTool ct = new ColorTool();

            HashMap<Integer, Float> coloursAndFloatLevels = Constants.MAPS_COLOUR_OVERLAYS.get(gallery.getSlug());

            for (Integer elem : coloursAndFloatLevels.keySet()) {
                // The first key within a tolerance of 25 wins, and HashMap iteration order decides
                // between several close keys; the matched floor level goes out as a Float, along
                // with any requested space codes.
                if (ct.closeMatch(elem, colour, 25)) {
                    Intent intent = new Intent(this, MapsActivity.class);
                    intent.putExtra(Constants.KEY_MAPS_FLOOR_LEVEL, coloursAndFloatLevels.get(elem));
                    if (spacesCodes != null && spacesCodes.size() > 0) {
                        intent.putExtra(Constants.KEY_MAPS_SPACES_CODE, spacesCodes);
                    }
                    startActivity(intent);
                    break;
                }
            }
        }
        return isDrawnEvent;
    }

    /**
     * Copies the view's drawing cache into a bitmap, reads the pixel at (x, y), then turns the
     * cache off and recycles the copy; it returns 0 when no cache was built, and getPixel throws
     * for coordinates outside the bitmap.
     */
    public int getHotspotColor(int hotspotViewId, int x, int y) {
        ImageView img = (ImageView) findViewById(hotspotViewId);
        img.setDrawingCacheEnabled(true);
        img.buildDrawingCache(true);
        Bitmap hotspots = img.getDrawingCache() == null ? null : Bitmap.createBitmap(img.getDrawingCache());
        int returnedColor;
        if (hotspots == null) {
            Log.d("MapsSideViewActivity", "Hot spot bitmap was not created");
            returnedColor = 0;
        } else {
            returnedColor = hotspots.getPixel(x, y);
        }
        img.setDrawingCacheEnabled(false); // clear drawing cache
        img.buildDrawingCache(false);
        if (hotspots != null) {
            hotspots.recycle();
        }
        return returnedColor;
    }

    /**
     * Maps a point given in original-image pixels to a top-left margin inside my_frame. Example:
     * original width 2000, intrinsic width 1000, view width 500, x 800: 800 × 0.5 = 400 drawable
     * pixels, then 400 / 2 = 200 view pixels. Adding the side view's screen left and subtracting
     * the frame's (both 0 here) keeps 200, and subtracting half of a 32dp icon at density 2 (32
     * px) gives 168.
     */
    private ArrayList<Float> calculateIconCoordinates(int x, int y) {
        ArrayList<Float> scaleFactors = getScaleFactors();

        float xScaled = x * scaleFactors.get(2);
        float yScaled = y * scaleFactors.get(3);

        float xScaleFactor = scaleFactors.get(0);
        float yScaleFactor = scaleFactors.get(1);

        Rect r = new Rect();
        sideView.getGlobalVisibleRect(r);
        float xRevert = xScaled / xScaleFactor + (float) r.left;
        float yRevert = yScaled / yScaleFactor + (float) r.top;

        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.my_frame);
        Rect r1 = new Rect();


        frameLayout.getGlobalVisibleRect(r1);

        float xFinal = xRevert - (float) r1.left;
        float yFinal = yRevert - (float) r1.top;


        //divide by two returns FloatValue (eg 24.5)
        Float imageViewHalfSize = gallery.getMapsIconPixelSize() * getResources().getDisplayMetrics().density / 2;

        //now assign variable so subtracted for margin
        float xFinalMargindApplied = xFinal - imageViewHalfSize;
        float yFinalMarginApplied = yFinal - imageViewHalfSize;

        //create list for float ints
        ArrayList<Float> xy = new ArrayList<>();
        xy.add((xFinalMargindApplied));
        xy.add((yFinalMarginApplied));
        return xy;
    }

    /**
     * Returns four ratios in a fixed order: intrinsic width / view width, intrinsic height / view
     * height, intrinsic width / original width, and intrinsic height / original height, with the
     * original dimensions taken per gallery from Constants. Before layout the view size is 0, and
     * the float division gives Infinity.
     */
    private ArrayList<Float> getScaleFactors() {
        Drawable drawable = sideView.getDrawable();
        int originalSideViewHeight = drawable.getIntrinsicHeight();
        int originalSideViewWidth = drawable.getIntrinsicWidth();

        ArrayList<Integer> imageOriginalDimens = Constants.MAPS_ORIGINAL_DIMENS.get(gallery.getSlug());
        float xFactor = (float) originalSideViewWidth / imageOriginalDimens.get(0);
        float yFactor = (float) originalSideViewHeight / imageOriginalDimens.get(1);

        int sideViewHeight = sideView.getHeight();
        int sideViewWidth = sideView.getWidth();

        ArrayList<Float> result = new ArrayList<>();
        result.add((float) originalSideViewWidth / (float) sideViewWidth);
        result.add((float) originalSideViewHeight / (float) sideViewHeight);
        result.add(xFactor);
        result.add(yFactor);
        return result;
    }

    /**
     * Space icons are always inflated and added to the frame, and their margins are recorded. The
     * location icon reuses a view with id location_icon_parent when the activity already has one,
     * and is inflated and added only when it does not.
     */
    private void renderIcon(int x, int y, Integer layout) {

        ArrayList<Float> iconCoordinates = calculateIconCoordinates(x, y);
        Float imageViewSize = gallery.getMapsIconPixelSize() * getResources().getDisplayMetrics().density;
        boolean addNewIcon = false;
        View vu = null;
        if (layout.equals(R.layout.image_sideview_space_icon)) {
            spaceIconMargins.add(iconCoordinates);
            addNewIcon = true;
        } else {
            // shift the location icon aside when it would cover a space icon
            for (ArrayList<Float> coords : spaceIconMargins) {
                // Only an exact float match moves the icon right by one icon width plus 20 pixels;
                // for example, 168 becomes 168 + 64 + 20 = 252 with a 64-pixel icon.
                if (iconCoordinates.equals(coords)) {
                    float newValue = (iconCoordinates.get(0) + imageViewSize + 20);
                    iconCoordinates.set(0, newValue);
                }
            }
            vu = findViewById(R.id.location_icon_parent);
        }


        if (vu == null) {
            vu = getLayoutInflater().inflate(layout, null, false);
            addNewIcon = true;
        }

        // Width and height truncate the density-scaled size, while the margins round to the
        // nearest pixel.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(imageViewSize.intValue(), imageViewSize.intValue());
        layoutParams.setMargins(Math.round(iconCoordinates.get(0)), Math.round(iconCoordinates.get(1)), 0, 0);

        ImageView ivImage = (ImageView) vu.findViewById(R.id.icon_image);

        ivImage.setLayoutParams(layoutParams);
        ivImage.requestLayout();

        // A reused location view is already in the hierarchy, so it is not added again.
        if (addNewIcon) {
            FrameLayout frameLayout = (FrameLayout) findViewById(R.id.my_frame);
            frameLayout.addView(vu);
        }
    }

    @Override
    public void onFailure(Throwable t) {

    }

    @Override
    public void onStart(Call call) {
        // Kept so onStop can cancel the request and onRestart can tell that it was cancelled.
        mCall = call;

    }

    /**
     * successfully obtained map of space objects. Find coordinates
     * on maps of space passed to us and show icon
     *
     * @param result spaces keyed by their code
     */
    @Override
    public void onSuccess(Map<String, Space> result) {

        // Codes missing from the result are skipped. A location code is handled only once a space
        // icon has been drawn, or when no space codes were passed.
        if (!spacesIconRendered && spacesCodes != null && spacesCodes.size() > 0) {

            for (String code : spacesCodes) {
                Space s = result.get(code);
                if (s != null) {
                    findSpaceOnMap(s);
                }
            }
        } else if (locationCode != null) {
            Space s = result.get(locationCode);
            if (s != null) {
                // The location icon is drawn only for a space in the gallery being shown.
                if (s.getGalleryObj().getSlug().equals(gallery.getSlug())) {
                    findLocationOnMap(s);
                }
            }
        }
    }

    /**
     * Uses the first coordinate entry whose level equals the space's level and whose wing matches,
     * with two nulls counting as a match, and draws one icon there; a space with no such entry
     * gets no icon.
     */
    private void findSpaceOnMap(Space space) {
        ArrayList<MapCoordinates> allCoordinates = Constants.MAPS_LEVEL_COORDINATES.get(gallery.getSlug());

        for (MapCoordinates coordinates : allCoordinates) {
            if (coordinates.getFloorLevel().equals(space.getLevel())) {
                int x = coordinates.getxCoordinate();
                int y = coordinates.getyCoordinate();

                if ((space.getWing() == null && coordinates.getWing() == null) ||
                        (space.getWing() != null && space.getWing().equals(coordinates.getWing()))) {
                    renderSpacesIcon(x, y);
                    break;
                }
            }
        }
    }

    /**
     * Same matching as findSpaceOnMap, but against the location coordinate table, and it draws the
     * location icon.
     */
    private void findLocationOnMap(Space space) {
        ArrayList<MapCoordinates> allCoordinates = Constants.MAPS_LEVEL_COORDINATES_LOCATION.get(gallery.getSlug());

        for (MapCoordinates coordinates : allCoordinates) {
            if (coordinates.getFloorLevel().equals(space.getLevel())) {
                int x = coordinates.getxCoordinate();
                int y = coordinates.getyCoordinate();

                if ((space.getWing() == null && coordinates.getWing() == null) ||
                        (space.getWing() != null && space.getWing().equals(coordinates.getWing()))) {
                    renderLocationIcon(x, y);
                    break;
                }
            }
        }
    }

    private void renderSpacesIcon(int x, int y) {
        renderIcon(x, y, R.layout.image_sideview_space_icon);
        // Set after rendering, so later responses go to the location branch of onSuccess.
        spacesIconRendered = true;
    }

    private void renderLocationIcon(int x, int y) {
        renderIcon(x, y, R.layout.image_sideview_location_icon);
    }

    /**
     * Spaces asked for that onStop cancelled before their icons were drawn are asked for again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // contentProvider is non-null here, because a non-empty spacesCodes is only set together
        // with its creation in getHighlightedSpaces.
        if (!spacesIconRendered && mCall != null && mCall.isCanceled() && spacesCodes != null && spacesCodes.size() > 0) {
            contentProvider.getSpaces(this);
        }
    }

    @Override
    public void onStop() {
        // The pending request is cancelled when the activity stops; onRestart asks again if space
        // icons were still pending.
        if (mCall != null)
            mCall.cancel();
        super.onStop();
    }

}
