/*
 * Builds map markers and text labels from the current map layer's entities, styled by the current
 * map style, and decides which of them are attached to the map at any moment. The fragment's
 * didSet callbacks start reloads on a thread pool. Each reload detaches the old renderers and
 * creates new ones, and their images, fonts and translations arrive through asynchronous
 * callbacks. Every reload bumps loadGeneration, and each callback compares the generation it
 * captured so results from an older reload are dropped. Renderers are indexed by bounds and floor,
 * and updateRenderers uses that index to attach at most MAX_VISIBLE_RENDERERS of them inside the
 * view.
 */
package com.dalrovex.movinsdk_googlemaps;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.Log;

import com.google.android.gms.maps.model.GroundOverlay;
import com.dalrovex.geojson.GeoAABB;
import com.dalrovex.geojson.GeoLatLng;
import com.dalrovex.geojson.GeoPolygon;
import com.dalrovex.geojson.GeoShape;
import com.dalrovex.geojson.GeoSpatialDictionary;
import com.dalrovex.i18n.MovinI18N;
import com.dalrovex.maps.GetDataListener;
import com.dalrovex.maps.MovinEntity;
import com.dalrovex.maps.MovinFont;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.maps.MovinMapLayer;
import com.dalrovex.maps.MovinMapStyle;
import com.dalrovex.maps.MovinScaledPOIUrl;
import com.dalrovex.maps.MovinTileProvider;
import com.dalrovex.maps.MovinTileStyle;
import com.dalrovex.maps.MovinTileStyleLayer;
import com.dalrovex.maps.MovinTileStyleRule;
import com.dalrovex.maps.MovinTileStyleTextRule;
import com.dalrovex.maps.SuccessListener;
import com.dalrovex.movinsdk_googlemaps.structs.Point;
import com.dalrovex.sdk.MovinSDK;
import com.dalrovex.utils.MutablePair;
import com.dalrovex.utils.ThreadPoolHelper;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class MovinGMSImageRendererManager implements MovinGMSMapFragmentListener, MovinGMSImageRendererListener {
	static final Logger logger = LoggerFactory.getLogger(MovinGMSImageRendererManager.class);
	
	MovinSupportMapFragment mapFragment;
	MovinGMSImageRendererManagerDelegate delegate;
	
	private MovinMapStyle mapStyle;
	private MovinMapLayer mapLayer;
	
	/**
	 * Starts with a fixed initial extent; didSetMap replaces it with one sized from the map's
	 * geometry and re-adds every indexed renderer.
	 */
	GeoSpatialDictionary<MovinGMSImageRenderer> spatialIndex = new GeoSpatialDictionary<>(new GeoAABB(new GeoLatLng(50.0, 5.0), 10.0, 10.0));
	
	static final int MAX_VISIBLE_RENDERERS = 70;
	/**
	 * Also serves as the lock for every read and write of the visible set, so it is final and must
	 * not be reassigned.
	 */
	final HashSet<MovinGMSImageRenderer> visibleRenderers = new HashSet<>();
	/**
	 * Gains an entry in addRenderer even when the renderer has no index bounds, so it can hold
	 * more renderers than spatialIndex.
	 */
	HashSet<MovinGMSImageRenderer> renderers = new HashSet<>();
	
	/**
	 * Read by callbacks on other threads; a callback whose captured generation no longer matches
	 * belongs to a superseded reload and returns early.
	 */
	volatile int loadGeneration;
	boolean loadingEnabled = true;

	/**
	 * These three hold the last values passed to updateRenderers and are what shouldBeVisible
	 * tests against.
	 */
	private GeoAABB viewBounds;
	private double floor;
	private float zoomLevel;
	
	/**
	 * Registering as a listener is what delivers the didSet callbacks that drive all loading.
	 */
	MovinGMSImageRendererManager(MovinSupportMapFragment mapFragment) {
		this.mapFragment = mapFragment;
		mapFragment.addListener(this);
	}
	
	public void refreshEntities() {
		if (mapStyle == null || mapLayer == null || !loadingEnabled)
			return;
		
		reloadEntities(mapStyle);
	}
	
	/**
	 * Renderers are recovered from the overlay's tag; any other tag, or none, gives null.
	 */
	public MovinGMSImageRenderer getImageRenderer(GroundOverlay groundOverlay) {
    	Object tag = groundOverlay.getTag();
    	if (tag instanceof MovinGMSImageRenderer)
    		return (MovinGMSImageRenderer) tag;
    	return null;
    }
	
	/**
	 * Linear scan by equals over all renderers; the first match wins and renderers without an
	 * entity are skipped.
	 */
	public MovinGMSImageRenderer getImageRenderer(MovinEntity entity) {
		for (MovinGMSImageRenderer renderer: renderers) {
			if (renderer.getEntity() != null && renderer.getEntity().equals(entity))
				return renderer;
		}
		
		return null;
	}
	
	/**
	 * A null newBounds keeps the old viewBounds but still stores floor and zoom, and only
	 * re-scales the visible renderers without attaching or hiding any.
	 */
	final void updateRenderers(GeoAABB newBounds, float newZoom, double newFloor) {
		if (newBounds != null) {
			viewBounds = newBounds;
		}
		floor = newFloor;
		zoomLevel = newZoom;
		
		// Detach renderers on other floors, and verify if we can still see visible renderers
		
		List<MovinGMSImageRenderer> defunct = new ArrayList<>();
		List<MovinGMSImageRenderer> update = new ArrayList<>();
		
		// The visible set is split into copies under the lock, because setRendererVisible changes
		// the set later and iterating it directly would fail.
		synchronized (visibleRenderers) {
			for (MovinGMSImageRenderer renderer: visibleRenderers) {
				if (newBounds == null || shouldBeVisible(renderer))
					update.add(renderer);
				else
					defunct.add(renderer);
			}
		}
		
		for (MovinGMSImageRenderer renderer: update) {
			renderer.refreshScalingAndRotation();
		}
		
		// Without new bounds the visible set stays as it is.
		if (newBounds == null)
			return;
		
		for (MovinGMSImageRenderer renderer: defunct) {
			setRendererVisible(renderer, false);
		}
		
		// Attach other renderers that are now visible
		
		for (MovinGMSImageRenderer renderer: spatialIndex.query(viewBounds, floor)) {
			// The index query narrows candidates by bounds and floor; shouldBeVisible still
			// applies the zoom range and the exact box intersection.
			if (!shouldBeVisible(renderer))
				continue;
			// Already visible renderers return true without taking a new slot, so the loop stops
			// only once 70 distinct renderers are shown; later query results stay hidden.
			if (!setRendererVisible(renderer, true)) {
				logger.info("Stopping setImageRendererVisible because the maximum amount of visible renderers has been met");
				break;
			}
		}
	}
	
	public boolean loadEntities() {
		return loadingEnabled;
	}
	
	/**
	 * If style or layer is missing only the flag changes; otherwise enabling reloads and disabling
	 * detaches the entity renderers.
	 */
	public void setLoadEntities(boolean loadEntities) {
		if (loadingEnabled == loadEntities)
			return;

		loadingEnabled = loadEntities;
		if (mapStyle == null || mapLayer == null)
			return;

		if (loadEntities)
			reloadEntities(mapStyle);
		else {
			detachRenderers();
		}
	}
	
	/**
	 * Returns a copy, so callers may iterate it while reloads change the set.
	 */
	public List<MovinGMSImageRenderer> getRenderers() {
		return new ArrayList<>(renderers);
	}
	
	public MovinGMSImageRendererManagerDelegate getDelegate() {
		return delegate;
	}
	
	/**
	 * Reloads so the new delegate's shouldRenderEntity filter is applied to a fresh set of
	 * renderers.
	 */
	public void setDelegate(MovinGMSImageRendererManagerDelegate delegate) {
		this.delegate = delegate;
		if (mapStyle == null || mapLayer == null || !loadingEnabled)
			return;
		
		reloadEntities(mapStyle);
	}
	
	/**
	 * Returns false when the renderer has no index bounds; it is then tracked in renderers but can
	 * never be found by updateRenderers' query.
	 */
	final boolean addRenderer(MovinGMSImageRenderer renderer) {
		renderers.add(renderer);
		GeoShape bounds = renderer.getBoundsForSpatialDictionary();
		if (bounds == null)
			return false;
    	spatialIndex.add(renderer, bounds, renderer.getFloor());
    	return true;
    }
	
	/**
	 * Change whether the renderer should be displayed on the screen.
	 * 
	 * Note: For performance reasons, we never display more than MAX_VISIBLE_RENDERERS renderers
	 * at once. Hiding a renderer always succeeds; showing one returns false once that limit
	 * has been reached.
	 */
	private boolean setRendererVisible(MovinGMSImageRenderer renderer, boolean shouldBeVisible) {
		// Attaching and the scaling refresh happen only for a renderer not already attached;
		// hiding detaches even if it was not in the set.
		synchronized (visibleRenderers) {
			if (shouldBeVisible) {
				if (visibleRenderers.contains(renderer))
					return true;
				// limit the maximum amount of visible renderers
				if (visibleRenderers.size() >= MAX_VISIBLE_RENDERERS)
					return false;
				visibleRenderers.add(renderer);
				if (!renderer.attached) {
					renderer.setAttached(true);
					renderer.refreshScalingAndRotation();
				}
			} else {
				visibleRenderers.remove(renderer);
				renderer.setAttached(false);
			}
			return true;
		}
	}
	
	/**
	 * A negative min or max zoom means no limit on that side. For example min 17 and max -1: at
	 * zoom 16.5 the renderer is hidden, at 18 it is shown if its floor equals the stored floor
	 * exactly and its bounding box meets viewBounds.
	 */
	final boolean shouldBeVisible(MovinGMSImageRenderer renderer) {
		GeoShape bounds = renderer.getBounds();
		if (viewBounds == null || bounds == null)
			return false;
		if (
			(renderer.getMinZoomLevel() < 0.0f || renderer.getMinZoomLevel() <= zoomLevel) &&
			(renderer.getMaxZoomLevel() < 0.0f || renderer.getMaxZoomLevel() >= zoomLevel) &&
			renderer.getFloor() == floor
		) {
			GeoAABB bb = bounds.getBoundingBox();
			return bb.intersects(viewBounds);
		}
		return false;
	}
	
	/**
	 * The layer is read from the field when the task runs, not when it is queued, which is why
	 * didSetMapLayer assigns the field before calling this.
	 */
	private void reloadEntities(final MovinMapStyle mapStyle) {
		ThreadPoolHelper.threadPool.execute(new Runnable() {
			@Override
			public void run() {
				final MovinMapLayer mapLayer = MovinGMSImageRendererManager.this.mapLayer;
				
		        // Incrementing here makes every callback of an earlier reload stale, even one
		        // already waiting for the lock below.
		        final int generation = ++loadGeneration;
		        
				mapLayer.getEntities(new GetDataListener() {
					@Override
					public void onGetData(Object data, Exception error) {
						List<MovinEntity> entities = (List<MovinEntity>) data;
						// Locking the manager serializes this with the image, font and translation
						// callbacks, which lock the same object.
						synchronized (MovinGMSImageRendererManager.this) {
							if (generation != loadGeneration)
								return;

							// Old renderers are detached before the error check, so a failed load
							// leaves no entity renderers attached.
							detachRenderers();

							if (error != null) {
								logger.error("Error getting entities: {}", error.getLocalizedMessage());
								return;
							}

							/* check if all images have been loaded, then call
							 * didLoadImageRenderers in the delegate */

							final MutablePair<Boolean, Integer> pending = new MutablePair<>(false, 0);

							Runnable startCallback = new Runnable() {
								@Override
								public void run() {
									synchronized (pending) {
										++pending.second;
									}
								}
							};

							Runnable endCallback = new Runnable() {
								@Override
								public void run() {
									synchronized (pending) {
										--pending.second;
										if (pending.second == 0 && pending.first && delegate != null) {
											delegate.didLoadImageRenderers(MovinGMSImageRendererManager.this);
										}
									}
								}
							};

							// Base types other than Text and POI (compared without case) produce
							// no renderer.
							for (MovinEntity entity : entities) {
								// The generation is bumped outside this lock, so a newer reload
								// started during the loop stops it part way.
								if (generation != loadGeneration)
									return;
								if (entity.getSubType().getBaseType().equalsIgnoreCase("Text")) {
									addTextLabels(MovinGMSImageRendererManager.this, entity, mapStyle, generation, startCallback, endCallback);
								}
								else if (entity.getSubType().getBaseType().equalsIgnoreCase("POI")) {
									addPoiMarkers(MovinGMSImageRendererManager.this, entity, mapStyle, generation, startCallback, endCallback);
								}
							}

							synchronized (pending) {
								if (pending.second == 0) {
									if (delegate != null)
										delegate.didLoadImageRenderers(MovinGMSImageRendererManager.this);
								}
								else
									pending.first = true;
							}

							// Asks the fragment to update its viewport once all renderers for this
							// generation have been created.
							mapFragment.updateViewport(true);
						}
					}
				});
			}
		});
	}
	
	/**
	 * Iterates a copy of renderers; renderers without an entity are left attached.
	 */
	final void detachRenderers() {
		List<MovinGMSImageRenderer> arrRenderers = new ArrayList<>();
		arrRenderers.addAll(renderers);
		
		for (MovinGMSImageRenderer renderer: arrRenderers) {
			if (renderer.getEntity() == null)
				continue;
			renderer.setMapFragment(null);
		}
	}
	
	@Override
	public void didSetMap(MovinSupportMapFragment mapFragment, MovinMap map) {
		// The index extent keeps the map box's origin and triples its width and height, for
		// example 0.01 by 0.02 becomes 0.03 by 0.06; an unchanged extent skips the rebuild.
		if (map == null)
			return;
		GeoAABB newBounds = new GeoAABB(map.getGeometry().getBoundingBox().getOrigin(), map.getGeometry().getBoundingBox().getWidth() * 3.0, map.getGeometry().getBoundingBox().getHeight() * 3.0);
		if (newBounds.isEqualToGeoAABB(spatialIndex.getBounds()))
			return;
		
		GeoSpatialDictionary<MovinGMSImageRenderer> newSpatialIndex = new GeoSpatialDictionary<>(newBounds);
		List<MovinGMSImageRenderer> renderers = spatialIndex.getAll();
		for (MovinGMSImageRenderer renderer: renderers) {
			// Each renderer is re-added with its current bounds and floor.
			newSpatialIndex.add(renderer, renderer.getBounds(), renderer.getFloor());
		}
		
		spatialIndex = newSpatialIndex;
	}
	
	@Override
	public void didSetTileProvider(MovinSupportMapFragment mapFragment, MovinTileProvider tileProvider) {
	}
	
	/**
	 * Does nothing else while no layer is set or loading is off. With no previous style it
	 * reloads; otherwise it reloads only if the new style's manifest map is the same object as the
	 * layer's, and detaches when the style is cleared or points at another map.
	 */
	@Override
	public void didSetMapStyle(MovinSupportMapFragment mapFragment, MovinMapStyle newMapStyle) {
		if (mapStyle == newMapStyle)
			return;
		
		if (mapLayer != null && loadingEnabled) {
			if (mapStyle == null)
				reloadEntities(newMapStyle);
			else if (newMapStyle != null && mapLayer.getTileManifest().getMap() == newMapStyle.getTileManifest().getMap())
				reloadEntities(newMapStyle);
			else
				detachRenderers();
		}
		
		// Stored after the reload call, which receives the style as an argument rather than
		// reading this field.
		mapStyle = newMapStyle;
	}
	
	@Override
	public void didSetMapLayer(MovinSupportMapFragment mapFragment, MovinMapLayer newMapLayer) {
		// Mirrors didSetMapStyle with the roles of layer and style swapped.
		if (mapLayer == newMapLayer)
			return;
		
		// The reload reads the field, so it is set first; the checks use the old layer.
		MovinMapLayer oldMapLayer = mapLayer;
		mapLayer = newMapLayer;
		if (mapStyle != null && loadingEnabled) {
			if (oldMapLayer == null)
				reloadEntities(mapStyle);
			else if (newMapLayer != null && mapStyle.getTileManifest().getMap() == newMapLayer.getTileManifest().getMap())
				reloadEntities(mapStyle);
			else
				detachRenderers();
		}
	}
	
	/**
	 * Static and given the manager as self. Only point geometries that pass the delegate filter
	 * and have a non-pre-rendered first style rule get a marker.
	 */
	static void addPoiMarkers(MovinGMSImageRendererManager self, final MovinEntity entity, MovinTileStyle mapStyle, final int generation,
							  Runnable startCallback, final Runnable endCallback) {
		if (!(entity.getGeometry() instanceof GeoLatLng)) {
			logger.debug("Skipping POI entity; geometry is not a point.");
			return;
		}
		
		// give entity to delegate and check if we should render the entity
		if (self.delegate != null && !self.delegate.shouldRenderEntity(self, entity))
			return;

		// check if the entity has a tile style rule for its subtype
						
		MovinTileStyleLayer tileStyleLayer = mapStyle.getTileLayerForSubType(entity.getSubType());
        if (tileStyleLayer == null)
        	return;
        
        MovinTileStyleRule styleRule = null;
        
        // Only the first rule of the subtype's layer is used.
        if (tileStyleLayer.getRules().size() > 0)
        	styleRule = tileStyleLayer.getRules().get(0);
        if (styleRule == null)
        	return;

        // Pre-rendered POIs are not drawn as markers.

        if (styleRule.isPreRendered()) {
        	return;
        }
        
        /*
         * First check if our subtype has scaled POI icons. If so pick one and use it.
         * If the subtype does not have scaled POI icons then we will use the poiUrl.
         */
				
		MovinGMSMarker imageRenderer = new MovinGMSMarker(self.mapFragment,
				(GeoLatLng) entity.getGeometry(), entity.getFloor(),
				(float) (entity.getProperties().optDouble("rotation", 0.0) * 57.29577951308232));
		// Kept suspended until its icon arrives; a failed or stale load leaves it suspended.
		imageRenderer.setRenderingSuspended(true);
		imageRenderer.entity = entity;
		
		imageRenderer.setOpacity(styleRule.getOpacity());
		imageRenderer.setZIndex(self.mapFragment.getMovinDefaultMarkerZIndex());
		imageRenderer.setClickable(true);
		
		// Zoom limits are truncated to whole numbers; a missing limit becomes -1, which
		// shouldBeVisible treats as unbounded.
		imageRenderer.setMinZoomLevel(styleRule.getMinZoom() == null ? -1.0f : styleRule.getMinZoom().intValue());
		imageRenderer.setMaxZoomLevel(styleRule.getMaxZoom() == null ? -1.0f : styleRule.getMaxZoom().intValue());
		imageRenderer.setRotation(styleRule.getRotationType());
		imageRenderer.setScaling(styleRule.getScalingType());
		imageRenderer.setFixedZoomLevel(styleRule.getFixedZoomLevel());
		
		if (entity.getSubType().getPoiAnchor() != null)
			imageRenderer.setAnchor(Point.fromImagePoint(entity.getSubType().getPoiAnchor()));
		
		GetDataListener listener;

        if (entity.getSubType().hasScaledPois()) {
        	/*
        	 * Pick the best POI for us. First try to find a POI that scales exactly to screenScale when converted to correct size.
        	 * If no such POI exists, then choose the one where scalingDifference is smallest.
        	 */
        	
        	MovinScaledPOIUrl bestScaledPoi = null;
        	
        	double screenScale = MovinSDK.getContext().getResources().getDisplayMetrics().density;
        	double scaleDifference = 0;
        	for (MovinScaledPOIUrl scaledPoi: entity.getSubType().getScaledPoiUrls()) {
        		if (scaledPoi.getUrl() == null)
        			continue;
        		// Picks the scale closest to the screen density, preferring the larger on a tie
        		// and stopping on an exact match; scaleDifference holds the chosen scale itself.
        		// Density 2.0 with scales 1, 3, 1.5: 1 is taken first, 3 replaces it on the tie,
        		// then 1.5 wins with distance 0.5.
        		if (bestScaledPoi == null ||
							Math.abs(scaledPoi.getScale() - screenScale) < Math.abs(scaleDifference - screenScale) ||
							Math.abs(scaledPoi.getScale() - screenScale) == Math.abs(scaleDifference - screenScale) && scaledPoi.getScale() > scaleDifference) {
        			scaleDifference = scaledPoi.getScale();
        			bestScaledPoi = scaledPoi;
					if (scaleDifference == screenScale)
						break;
				}
        	}
        	// With no usable URL the marker is detached and no load is counted.
        	if (bestScaledPoi ==  null) {
        		imageRenderer.setMapFragment(null);
        		return;
        	}
        	
        	// The chosen scale becomes the image density, so an icon made for scale 3 is drawn at
        	// a third of its pixel size relative to scale 1.
        	final double finalScaleDifference = scaleDifference;
        	listener = new GetDataListener() {
				@Override
				public void onGetData(Object data, Exception error) {
					Bitmap icon = (Bitmap) data;
					synchronized (self) {
						// A stale result returns without endCallback; it belongs to an older
						// generation's counter.
						if (generation != self.loadGeneration)
							return;
						// A missing icon still ends its pending count so the delegate notification
						// is not held back.
						if (icon == null) {
							endCallback.run();
							return;
						}
						MutableMovinImage image = MutableMovinImage.fromBitmap(icon);
						image.setDensity(finalScaleDifference);
						imageRenderer.setRenderingSuspended(false);
						imageRenderer.setImage(image.toImmutable());
						endCallback.run();
					}
				}
			};
        	// Counted before the request is made, so the count cannot reach zero before this load
        	// has begun.
        	startCallback.run();
        	bestScaledPoi.getImage(listener);
        }

        else if (entity.getSubType().getPoiUrl() != null) {
        	listener = new GetDataListener() {
				@Override
				public void onGetData(Object data, Exception error) {
					Bitmap icon = (Bitmap) data;
					synchronized (self) {
						if (generation != self.loadGeneration)
							return;
						if (icon == null) {
							endCallback.run();
							return;
						}
						MutableMovinImage image = MutableMovinImage.fromBitmap(icon);
						// densityDpi divided by 160 gives the screen scale factor, for example 480
						// dpi gives 3.0.
						image.setDensity(MovinSDK.getContext().getResources().getDisplayMetrics().densityDpi / 160.0);
						imageRenderer.setRenderingSuspended(false);
						imageRenderer.setImage(image.toImmutable());
						endCallback.run();
					}
				}
			};
			startCallback.run();
        	entity.getSubType().getPoiImage(listener);
        }
        else {
        	// Neither scaled icons nor a POI URL: the marker is detached and no load is counted.
        	imageRenderer.setMapFragment(null);
        }
	}
	
	static void addTextLabels(MovinGMSImageRendererManager self, final MovinEntity entity, MovinTileStyle mapStyle, final int generation,
							  final Runnable startCallback, final Runnable endCallback) {
		// Only polygon geometries that pass the delegate filter and whose first rule is a
		// non-pre-rendered text rule get a label.
		if (!(entity.getGeometry() instanceof GeoPolygon)) {
			logger.debug("Skipping Text entity; geometry is not a polygon.");
			return;
		}
		
		// give entity to delegate and check if we should render the entity
		if (self.delegate != null && !self.delegate.shouldRenderEntity(self, entity))
			return;
		
		// check if the entity has a tile style rule for its subtype
		
		MovinTileStyleLayer tileStyleRuleLayer = mapStyle.getTileLayerForSubType(entity.getSubType());
		if (tileStyleRuleLayer == null)
			return;
		
		MovinTileStyleRule styleRule = null;
		
		if (tileStyleRuleLayer.getRules().size() > 0)
			styleRule = tileStyleRuleLayer.getRules().get(0);
		if (styleRule == null)
			return;
		
		// Only non-pre-rendered text rules are drawn as labels.
		
		if (styleRule.isPreRendered() || !(styleRule instanceof MovinTileStyleTextRule))
			return;
		
		MovinTileStyleTextRule textStyleRule = (MovinTileStyleTextRule) styleRule;
		
		// The anchor is the mean of the first four intersect points, which requires at least four;
		// corners (0,0), (0,2), (2,2), (2,0) give (1,1).
		List<GeoLatLng> points = entity.getGeometry().getPointsForIntersect();
		double centroidLat = 0.0;
		double centroidLng = 0.0;
		
		for (int i = 0; i < 4; ++i) {
			centroidLat += points.get(i).lat;
			centroidLng += points.get(i).lng;
		}
		
		centroidLat = centroidLat / 4.0;
		centroidLng = centroidLng / 4.0;
		
		MovinGMSLabel imageRenderer = new MovinGMSLabel(self.mapFragment, new GeoLatLng(centroidLat, centroidLng),
			entity.getFloor(), (float) (entity.getProperties().optDouble("rotation", 0.0) * 57.29577951308232), entity.getGeometry());
		imageRenderer.setRenderingSuspended(true);
		imageRenderer.entity = entity;
		
		// Number of pending loads (the font, plus the translation if any) before the label is rendered
		final MutablePair<Integer, Boolean> pending = new MutablePair<>(1, null);
		
		// Uses the named property when the rule gives one, with an empty string if the entity
		// lacks it, else the entity's name.
		imageRenderer.setText(textStyleRule.getTextProperty() == null ? entity.getName() : entity.getProperties().optString(textStyleRule.getTextProperty(), ""));
		
		final String translationKey = textStyleRule.getTranslationKeyProperty() == null ? "" : entity.getProperties().optString(textStyleRule.getTranslationKeyProperty(), "");
		
		// An empty key, or no key property on the rule, leaves the label untranslated.
		if (translationKey.length() > 0) {
			try {
				final MovinI18N i18n = MovinSDK.getInternationalization();
				// Raised before the download starts so the font callback alone cannot release the
				// label.
				++pending.first;
				i18n.downloadMapTranslations(entity.getBuilding().getMap(), new SuccessListener() {
					@Override
					public void onResult(boolean success, Exception error) {
						synchronized (self) {
							if (generation != self.loadGeneration)
								return;

							// On failure the label keeps the text set earlier.
							if (success)
								imageRenderer.setText(i18n.translate(translationKey, null));
							else
								logger.error("Error downloading translation for translating label: {}", error.getLocalizedMessage());

							// Whichever of font and translation finishes last clears the
							// suspension, draws the label and ends its pending count.
							synchronized (pending) {
								--pending.first;
								if (pending.first == 0) {
									imageRenderer.setRenderingSuspended(false);
									imageRenderer.loadImage();
									endCallback.run();
								}
							}
						}
					}
				});
			}
			catch (Exception e) {
				// Errors getting the translation service are logged and label setup continues.
				logger.error("Error getting internationalization: {}", e.getLocalizedMessage());
				logger.debug("Stacktrace: {}", Log.getStackTraceString(e));
			}
		}
		
		// set properties based on styleRule
		imageRenderer.setTextColor(textStyleRule.getFillColor());
		imageRenderer.setRotation(textStyleRule.getRotationType());
		imageRenderer.setScaling(textStyleRule.getScalingType());
		imageRenderer.setFixedZoomLevel(textStyleRule.getFixedZoomLevel());
		imageRenderer.setOpacity(textStyleRule.getOpacity());

		imageRenderer.setZIndex(self.mapFragment.getMovinDefaultLabelZIndex());

		imageRenderer.setClickable(true);
		imageRenderer.setMinZoomLevel(textStyleRule.getMinZoom() == null ? -1.0f : textStyleRule.getMinZoom().intValue());
		imageRenderer.setMaxZoomLevel(textStyleRule.getMaxZoom() == null ? -1.0f : textStyleRule.getMaxZoom().intValue());

		// Without a halo the width is set to 0 rather than left at any earlier value.
		if (textStyleRule.hasTextHalo()) {
			imageRenderer.setTextHaloColor(textStyleRule.getTextHaloColor());
			imageRenderer.setTextHaloWidth(textStyleRule.getTextHaloWidth());
		}
		else
			imageRenderer.setTextHaloWidth(0.0f);
		
		// One start per label; the matching end runs once, when the last of its loads completes.
		startCallback.run();
		textStyleRule.getFontFamily().getTypeface(new GetDataListener() {
			@Override
			public void onGetData(Object data, Exception error) {
				MovinFont font = (MovinFont) data;
				synchronized (self) {
					if (generation != self.loadGeneration)
						return;
					// A font that could not be had leaves the label in the default typeface.
					Typeface typeface = font == null ? Typeface.DEFAULT : font.getFontStyle();

					if (textStyleRule.isBold() && !textStyleRule.isItalics())
						typeface = Typeface.create(typeface, Typeface.BOLD);
					else if (textStyleRule.isBold() && textStyleRule.isItalics())
						typeface = Typeface.create(typeface, Typeface.BOLD_ITALIC);
					else if (!textStyleRule.isBold() && textStyleRule.isItalics())
						typeface = Typeface.create(typeface, Typeface.ITALIC);

					// The font size comes from the style rule.
					imageRenderer.setFont(new MovinFont(typeface, textStyleRule.getFontSize()));

					synchronized (pending) {
						--pending.first;
						if (pending.first == 0) {
							imageRenderer.setRenderingSuspended(false);
							imageRenderer.loadImage();
							endCallback.run();
						}
					}
				}
			}
		});
	}

	/**
	 * Brings the visible set in line with shouldBeVisible, then re-indexes: the entry under the
	 * old shape and floor is removed and addRenderer adds the renderer again from its current
	 * index bounds.
	 */
	@Override
	public void imageRendererChanged(MovinGMSImageRenderer imageRenderer, GeoShape oldShape, double oldFloor, GeoShape newShape, double newFloor) {
		boolean shouldBeVisible = shouldBeVisible(imageRenderer);
		boolean shouldTrigger;
		synchronized (visibleRenderers) {
			shouldTrigger = visibleRenderers.contains(imageRenderer);
		}
		if (shouldBeVisible != shouldTrigger)
			setRendererVisible(imageRenderer, shouldBeVisible);

		if (oldShape != null)
			spatialIndex.remove(imageRenderer, oldShape, oldFloor);
		if (newShape != null)
			addRenderer(imageRenderer);
	}
}
