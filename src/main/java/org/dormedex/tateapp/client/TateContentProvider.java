/*
 * Fetches gallery-guide content and hands it to caller-supplied Callback objects. Gallery data
 * comes from a bundled asset and everything else from the TateService endpoints through one shared
 * TateClient. Each public method either starts one Retrofit call or builds on another public
 * method here, then unwraps or filters the decoded body and reports through onStart, onSuccess or
 * onFailure. getSpaces and getGalleriesWithOpeningHours join the asset list with a network answer
 * in a local Merger, which delivers once both halves are present. Retrofit callbacks run on the
 * main thread, as TateClient sets up; the asset read answers on the caller's thread before the
 * method returns.
 */
package org.dormedex.tateapp.client;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dormedex.tateapp.models.About;
import org.dormedex.tateapp.models.ArtistReference;
import org.dormedex.tateapp.models.Gallery;
import org.dormedex.tateapp.models.GalleryOverview;
import org.dormedex.tateapp.models.OpeningHours;
import org.dormedex.tateapp.models.Space;
import org.dormedex.tateapp.models.WeekOpeningHours;
import org.dormedex.tateapp.models.activity.ActivityEvent;
import org.dormedex.tateapp.models.activity.ActivityOverview;
import org.dormedex.tateapp.models.art.ArtOverview;
import org.dormedex.tateapp.models.art.ArtOverviewSection;
import org.dormedex.tateapp.models.art.Artist;
import org.dormedex.tateapp.models.art.Artwork;
import org.dormedex.tateapp.models.art.Room;
import org.dormedex.tateapp.models.art.Show;
import org.dormedex.tateapp.models.breaks.BreakOverview;
import org.dormedex.tateapp.models.breaks.BreakOverviewSection;
import org.dormedex.tateapp.models.breaks.Venue;
import org.dormedex.tateapp.models.tour.Tour;
import org.dormedex.tateapp.utils.Data;
import org.dormedex.tateapp.utils.GalleryHelper;

import retrofit2.Call;
import retrofit2.HttpException;
import retrofit2.Response;

public class TateContentProvider {
    /**
     * One client, and so one OkHttp response cache, serves every request this provider makes.
     */
    private TateClient tateClient;
    /**
     * Needed for the asset read in getGalleries and for the current gallery that GalleryHelper
     * stores.
     */
    private Context context;
    public TateContentProvider(Context context) {
        this.tateClient = new TateClient(context);
        this.context = context;
    }

    /**
     * Reads and decodes json/galleries.json from the app's assets synchronously, so onSuccess or
     * onFailure has already run when this method returns. onStart is never called because no Call
     * exists, and an IOException from opening the asset goes to onFailure.
     */
    public void getGalleries(final Callback<ArrayList<Gallery>> callback) {
        try {
            callback.onSuccess((ArrayList<Gallery>) Data.getFromJson(
                    context.getAssets().open("json/galleries.json"),
                    new TypeToken<ArrayList<Gallery>>(){}.getType()));
        } catch (IOException e) {
            callback.onFailure(e);
        }
    }

    public void getGallery(final String slug, final Callback<Gallery> callback) {
        getGalleries(new Callback<ArrayList<Gallery>>() {
            @Override
            public void onStart(Call call) {
                callback.onStart(call);
            }

            @Override
            public void onSuccess(ArrayList<Gallery> response) {
                Gallery result = null;

                // Every gallery is scanned without stopping, so with duplicate slugs the last
                // match wins; with no match onSuccess receives null, not a failure.
                for(Gallery gallery : response) {
                    if(gallery.getSlug().equals(slug)) {
                        result = gallery;
                    }
                }

                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    public void getAbout(final Callback<About> callback) {
        // The call reaches onStart before it is enqueued, so the caller holds it, and can cancel
        // it, from the start.
        Call<About> about = tateClient.getService().getAbout();
        callback.onStart(about);

        about.enqueue(new retrofit2.Callback<About>() {
            @Override
            public void onResponse(Call<About> call, Response<About> response) {
                // Retrofit calls onResponse for HTTP error statuses too. body() is then null and,
                // here and in the methods below that hand the body on as it is, is handed on
                // unchanged. Methods that read from the body report an HttpException instead.
                About about = response.body();
                callback.onSuccess(about);
            }

            @Override
            public void onFailure(Call<About> call, Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    public void getSpaces(final Callback<Map<String, Space>> callback) {
        // Holds the two halves of the answer. Whichever callback arrives second finds hasAllData
        // true and delivers the merged map, so onSuccess is called at most once. If either half
        // fails, its field stays null and only onFailure is reported.
        class Merger {
            HashMap<String, Gallery> galleries = null;
            ArrayList<Space> spaces = null;

            boolean hasAllData() {
                return galleries != null && spaces != null;
            }

            Map<String, Space> merge() {
                HashMap<String, Space> spaceMap = new HashMap<>();

                // Each space is linked to the gallery whose slug equals its gallery field, or to
                // null if there is none, and is keyed by its own code. A later space with the same
                // code replaces an earlier one.
                for(Space space : spaces) {
                    space.setGalleryObj(galleries.get(space.getGallery()));
                    spaceMap.put(space.getCode(), space);
                }

                return spaceMap;
            }
        }

        final Merger merger = new Merger();

        // getGalleries answers before the spaces request below is even enqueued, so on success
        // merger.galleries is already set when the spaces response arrives. The hasAllData check
        // on both sides delivers the result from whichever side is last.
        getGalleries(new Callback<ArrayList<Gallery>>() {
            @Override
            public void onStart(Call call) {
                callback.onStart(call);
            }

            @Override
            public void onSuccess(ArrayList<Gallery> response) {
                // Indexed by slug so that merge can look up each space's gallery directly.
                HashMap<String, Gallery> galleries = new HashMap<>();

                for(Gallery gallery : response) {
                    galleries.put(gallery.getSlug(), gallery);
                }

                merger.galleries = galleries;

                if(merger.hasAllData()) {
                    callback.onSuccess(merger.merge());
                }
            }

            @Override
            public void onFailure(Throwable t) {
                callback.onFailure(t);
            }
        });

        Call<JsonObject> spaces = tateClient.getService().getSpaces();
        // Only this network call reaches onStart; the asset read has none.
        callback.onStart(spaces);

        spaces.enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (failedWithoutBody(response, callback)) {
                    return;
                }
                ArrayList<Space> spaces = new ArrayList<>();
                // The keys of the "spaces" object are ignored. Each value is decoded with a
                // default Gson rather than TateClient's converter, so the
                // lower-case-with-underscores naming policy does not apply here.
                JsonObject spacesObj = response.body().getAsJsonObject("spaces");
                Gson gson = new Gson();

                for (Map.Entry<String, JsonElement> entry : spacesObj.entrySet()) {
                    Space space = gson.fromJson(entry.getValue(), Space.class);
                    spaces.add(space);
                }

                merger.spaces = spaces;

                // When getGalleries succeeded it has already filled merger.galleries, so this
                // check is the one that delivers the merged map.
                if(merger.hasAllData()) {
                    callback.onSuccess(merger.merge());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    public void getArtists(String slug, final Callback<ArrayList<ArtistReference>> callback) {
        Call<JsonObject> galleryArtists = tateClient.getService().getGalleryArtists(slug);
        callback.onStart(galleryArtists);

        galleryArtists.enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (failedWithoutBody(response, callback)) {
                    return;
                }
                ArrayList<ArtistReference> result = new ArrayList<>();
                // A body without an "artists" array gives an empty list rather than a failure,
                // because getAsJsonArray yields null for an absent member.
                JsonArray artists = response.body().getAsJsonArray("artists");

                if (artists != null) {
                    for (JsonElement artist : artists) {
                        ArtistReference artistModel = new Gson().fromJson(artist, ArtistReference.class);
                        result.add(artistModel);
                    }
                }

                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    public void getGalleriesWithOpeningHours(final Callback<ArrayList<Gallery>> callback) {
        // Same two-halves pattern as in getSpaces: the asset list plus the hours parsed from the
        // network galleries.json, delivered by whichever side completes last.
        class Merger {
            ArrayList<Gallery> galleries = null;
            HashMap<String, WeekOpeningHours> openingHours = null;
            HashMap<String, HashMap<String, OpeningHours>> specialOpeningHours = null;

            boolean hasAllData() {
                return galleries != null && openingHours != null && specialOpeningHours != null;
            }

            ArrayList<Gallery> merge() {
                // Mutates the gallery objects from the asset list in place and returns that same
                // list. A gallery whose slug is not a top-level key of the network answer gets
                // null for both kinds of hours.
                for(Gallery gallery : galleries) {
                    String slug = gallery.getSlug();
                    gallery.setOpeningHours(openingHours.get(slug));
                    gallery.setSpecialOpeningHours(specialOpeningHours.get(slug));
                }

                return galleries;
            }
        }

        final Merger merger = new Merger();

        getGalleries(new Callback<ArrayList<Gallery>>() {
            @Override
            public void onStart(Call call) {
                callback.onStart(call);
            }

            @Override
            public void onSuccess(ArrayList<Gallery> response) {
                merger.galleries = response;

                if(merger.hasAllData()) {
                    callback.onSuccess(merger.merge());
                }
            }

            @Override
            public void onFailure(Throwable t) {
                callback.onFailure(t);
            }
        });

        // This is the network galleries.json, not the asset: an object whose top-level keys are
        // matched against the asset slugs and whose values carry the opening hours.
        Call<JsonObject> galleries = tateClient.getService().getGalleries();
        callback.onStart(galleries);

        galleries.enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (failedWithoutBody(response, callback)) {
                    return;
                }
                JsonObject galleries = response.body();

                // Both maps are created before the loop, so hasAllData turns true even for an
                // empty body object.
                merger.openingHours = new HashMap<>();
                merger.specialOpeningHours = new HashMap<>();

                for(Map.Entry<String, JsonElement> entry : galleries.entrySet()) {
                    // Also decoded with a default Gson; an entry without "opening_hours" yields
                    // null hours for its key.
                    WeekOpeningHours openingHours = new Gson().fromJson(
                            entry.getValue().getAsJsonObject().get("opening_hours"),
                            WeekOpeningHours.class
                    );
                    merger.openingHours.put(entry.getKey(), openingHours);

                    // Each entry must hold a "special_opening_hours" object, whose keys become the
                    // keys of that gallery's special-hours map unchanged. For example, an entry
                    // under key "x" whose special object has one member "k" adds "x" to both maps,
                    // and the second maps "k" to one OpeningHours.
                    JsonObject openingHoursACF = entry.getValue().getAsJsonObject().get("special_opening_hours").getAsJsonObject();
                    HashMap<String, OpeningHours> specialOpeningHours = new HashMap<>();
                    for(Map.Entry<String, JsonElement> e : openingHoursACF.entrySet()) {
                        OpeningHours oh = new Gson().fromJson(e.getValue(), OpeningHours.class);
                        specialOpeningHours.put(e.getKey(), oh);
                    }
                    merger.specialOpeningHours.put(entry.getKey(), specialOpeningHours);
                }

                if(merger.hasAllData()) {
                    callback.onSuccess(merger.merge());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    /**
     * Besides returning the overview, this stores whether the overview has tour data on the
     * current gallery. getEvent and getShow build on this method, so they store it too.
     */
    public void getGalleryOverview(String slug, final Callback<GalleryOverview> callback) {
        Call<GalleryOverview> galleryOverview = tateClient.getService().getGalleryOverview(slug);
        callback.onStart(galleryOverview);

        galleryOverview.enqueue(new retrofit2.Callback<GalleryOverview>() {
            @Override
            public void onResponse(@NonNull Call<GalleryOverview> call,
                                   @NonNull Response<GalleryOverview> response) {
                if (failedWithoutBody(response, callback)) {
                    return;
                }
                GalleryOverview galleryOverview = response.body();

                // Record on the current gallery whether audio tours are available, and keep it, as
                // a copy read from preferences is not held anywhere else
                Gallery gallery = GalleryHelper.getCurrentGallery(context);
                // With no current gallery stored, the flag is not recorded and the overview is
                // still delivered.
                if(gallery != null) {
                    gallery.setHasAudioTours(galleryOverview.hasTourData());
                    GalleryHelper.setCurrentGallery(gallery, context);
                }

                callback.onSuccess(galleryOverview);
            }

            @Override
            public void onFailure(@NonNull Call<GalleryOverview> call, @NonNull Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    /**
     * Requests the whole gallery overview again and hands on only its break part. It does not go
     * through getGalleryOverview, so the current gallery is not updated here.
     */
    public void getBreakOverview(String slug, final Callback<BreakOverview> callback) {
        Call<GalleryOverview> galleryOverview = tateClient.getService().getGalleryOverview(slug);
        callback.onStart(galleryOverview);

        galleryOverview.enqueue(new retrofit2.Callback<GalleryOverview>() {
            @Override
            public void onResponse(Call<GalleryOverview> call, Response<GalleryOverview> response) {
                if (failedWithoutBody(response, callback)) {
                    return;
                }
                GalleryOverview galleryOverview = response.body();
                // The break part goes to onSuccess as the overview holds it, null included.
                callback.onSuccess(galleryOverview.getBreakOverview());
            }

            @Override
            public void onFailure(Call<GalleryOverview> call, Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    /**
     * onStart receives the overview Call started by getBreakOverview, so the caller can cancel the
     * underlying request.
     */
    public void getBreakOverviewSections(String slug, final Callback<List<BreakOverviewSection>> callback) {
        getBreakOverview(slug, new Callback<BreakOverview>() {
            @Override
            public void onStart(Call call) {
                callback.onStart(call);
            }

            @Override
            public void onSuccess(BreakOverview response) {
                callback.onSuccess(response.getSections());
            }

            @Override
            public void onFailure(Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    public void getVenue(String slug, final int venueId, final Callback<Venue> callback) {
        getBreakOverviewSections(slug, new Callback<List<BreakOverviewSection>>() {
            @Override
            public void onStart(Call call) {
                callback.onStart(call);
            }

            @Override
            public void onSuccess(List<BreakOverviewSection> response) {
                Venue result = null;

                // All sections and venues are scanned. The last venue with the given id wins, and
                // onSuccess receives null when none matches.
                for (BreakOverviewSection section : response) {
                    for(Venue venue : section.getVenues()) {
                        if(venue.getId() == venueId) {
                            result = venue;
                        }
                    }
                }

                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    /**
     * Same pattern as getBreakOverview: a fresh overview request of which only the activity part
     * is handed on.
     */
    public void getActivityOverview(String slug, final Callback<ActivityOverview> callback) {
        Call<GalleryOverview> galleryOverview = tateClient.getService().getGalleryOverview(slug);
        callback.onStart(galleryOverview);

        galleryOverview.enqueue(new retrofit2.Callback<GalleryOverview>() {
            @Override
            public void onResponse(Call<GalleryOverview> call, Response<GalleryOverview> response) {
                if (failedWithoutBody(response, callback)) {
                    return;
                }
                GalleryOverview galleryOverview = response.body();
                callback.onSuccess(galleryOverview.getActivityOverview());
            }

            @Override
            public void onFailure(Call<GalleryOverview> call, Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    public void getTour(int tourId, final Callback<Tour> callback) {
        Call<Tour> tourCall = tateClient.getService().getTour(tourId);
        callback.onStart(tourCall);

        tourCall.enqueue(new retrofit2.Callback<Tour>() {
            @Override
            public void onResponse(Call<Tour> call, Response<Tour> response) {
                Tour tour = response.body();
                callback.onSuccess(tour);
            }

            @Override
            public void onFailure(Call<Tour> call, Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    /**
     * Builds on getGalleryOverview, so it also updates the current gallery's audio-tour flag. Ids
     * are compared with equals, so a null eventId matches nothing.
     */
    public void getEvent(String slug, Integer eventId, final Callback<ActivityEvent> callback) {
        getGalleryOverview(slug, new Callback<GalleryOverview>() {
            @Override
            public void onStart(Call call) {
                callback.onStart(call);
            }

            @Override
            public void onSuccess(GalleryOverview response) {
                ActivityEvent result = null;
                for (ActivityEvent event : response.getActivityOverview().getEvents()) {
                    if(event.getId().equals(eventId)) {
                        result = event;
                    }
                }

                // Related events are matched as strings against each event's id as text. For
                // example, related ids "12" and "15" pick the events with ids 12 and 15, in the
                // order of the overview's event list rather than the related list.
                if(result != null) {
                    ArrayList<ActivityEvent> relatedActivityEvents = new ArrayList<>();

                    for(ActivityEvent event : response.getActivityOverview().getEvents()) {
                        if(result.getRelatedEvents().contains(event.getId().toString())) {
                            relatedActivityEvents.add(event);
                        }
                    }

                    result.setRelatedActivityEvents(relatedActivityEvents);
                }

                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    /**
     * Same as getActivityOverview but for the art part; getArtOverviewSections builds on it and
     * hands on only the sections list.
     */
    public void getArtOverview(String slug, final Callback<ArtOverview> callback) {
        Call<GalleryOverview> galleryOverview = tateClient.getService().getGalleryOverview(slug);
        callback.onStart(galleryOverview);

        galleryOverview.enqueue(new retrofit2.Callback<GalleryOverview>() {
            @Override
            public void onResponse(Call<GalleryOverview> call, Response<GalleryOverview> response) {
                if (failedWithoutBody(response, callback)) {
                    return;
                }
                GalleryOverview galleryOverview = response.body();
                callback.onSuccess(galleryOverview.getArtOverview());
            }

            @Override
            public void onFailure(Call<GalleryOverview> call, Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    public void getArtOverviewSections(String slug, final Callback<List<ArtOverviewSection>> callback) {
        getArtOverview(slug, new Callback<ArtOverview>() {
            @Override
            public void onStart(Call call) {
                callback.onStart(call);
            }

            @Override
            public void onSuccess(ArtOverview response) {
                callback.onSuccess(response.getSections());
            }

            @Override
            public void onFailure(Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    /**
     * Like getEvent, this goes through getGalleryOverview. The last show with showId wins and gets
     * the overview's ticket-desk spaces attached; null is passed on when no show matches.
     */
    public void getShow(String slug, final int showId, final Callback<Show> callback) {
        getGalleryOverview(slug, new Callback<GalleryOverview>() {
            @Override
            public void onStart(Call call) {
                callback.onStart(call);
            }

            @Override
            public void onSuccess(GalleryOverview response) {
                Show result = null;

                for (ArtOverviewSection section : response.getArtOverview().getSections()) {
                    for(Show show : section.getShows()) {
                        if(show.getId() == showId) {
                            result = show;
                        }
                    }
                }

                if(result != null) {
                    result.setTicketDeskSpaces(response.getTicketDeskSpaces());
                }

                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    /**
     * A show that is not found gives null rooms, not a failure.
     */
    public void getRooms(String slug, int showId, final Callback<List<Room>> callback) {
        getShow(slug, showId, new Callback<Show>() {
            @Override
            public void onStart(Call call) {
                callback.onStart(call);
            }

            @Override
            public void onSuccess(Show response) {
                callback.onSuccess(response == null ? null : response.getRooms());
            }

            @Override
            public void onFailure(Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    public void getRoom(String slug, int roomId, final Callback<Room> callback) {
        Call<Room> room = tateClient.getService().getRoom(slug, roomId);
        callback.onStart(room);

        room.enqueue(new retrofit2.Callback<Room>() {
            @Override
            public void onResponse(Call<Room> call, Response<Room> response) {
                Room room = response.body();
                callback.onSuccess(room);
            }

            @Override
            public void onFailure(Call<Room> call, Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    /**
     * Fetches the room by id and hands on its artworks; onStart receives the room Call.
     */
    public void getArtworks(String slug, int roomId, final Callback<List<Artwork>> callback) {
        getRoom(slug, roomId, new Callback<Room>() {
            @Override
            public void onStart(Call call) {
                callback.onStart(call);
            }

            @Override
            public void onSuccess(Room response) {
                callback.onSuccess(response.getArtworks());
            }

            @Override
            public void onFailure(Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    public void getArtwork(String slug, final Callback<Artwork> callback) {
        Call<Artwork> artwork = tateClient.getService().getArtwork(slug);
        callback.onStart(artwork);

        artwork.enqueue(new retrofit2.Callback<Artwork>() {
            @Override
            public void onResponse(Call<Artwork> call, Response<Artwork> response) {
                Artwork artwork = response.body();
                callback.onSuccess(artwork);
            }

            @Override
            public void onFailure(Call<Artwork> call, Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    /**
     * The artist is looked up under the named gallery's path, so both slugs take part in the
     * request.
     */
    public void getArtist(String gallerySlug, String artistSlug, final Callback<Artist> callback) {
        Call<Artist> artist = tateClient.getService().getArtist(gallerySlug, artistSlug);
        callback.onStart(artist);

        artist.enqueue(new retrofit2.Callback<Artist>() {
            @Override
            public void onResponse(Call<Artist> call, Response<Artist> response) {
                Artist artist = response.body();
                callback.onSuccess(artist);
            }

            @Override
            public void onFailure(Call<Artist> call, Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    /**
     * An answer without a body, as an HTTP error status gives, is handed on as a failure.
     */
    private static boolean failedWithoutBody(Response<?> response, Callback<?> callback) {
        if (response.body() != null) {
            return false;
        }
        // HttpException carries the response's status code and message. Returning true tells the
        // caller's onResponse to stop before it reads the body.
        callback.onFailure(new HttpException(response));
        return true;
    }

    /**
     * onStart receives each Retrofit Call a method starts, or none for the asset-only lookups
     * getGalleries and getGallery. onSuccess may receive null where a lookup finds nothing.
     * onFailure receives network errors, an IOException from the asset, or an HttpException for an
     * answer without a body.
     */
    public interface Callback<T> {
        void onStart(Call call);
        void onSuccess(T response);
        void onFailure(Throwable t);
    }
}
