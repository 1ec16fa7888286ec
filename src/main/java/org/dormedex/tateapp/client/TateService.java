/*
 * Declares the content endpoints as Retrofit calls, each resolved as a relative path against
 * TateClient's base URL, with every {placeholder} filled from the matching @Path argument. Spaces,
 * galleries and artist lists come back as raw JsonObject for TateContentProvider to unpack. The
 * rest are decoded into model types by TateClient's Gson converter, which uses
 * lower-case-with-underscores field naming.
 */
package org.dormedex.tateapp.client;

import com.google.gson.JsonObject;

import org.dormedex.tateapp.models.About;
import org.dormedex.tateapp.models.GalleryOverview;
import org.dormedex.tateapp.models.art.Artist;
import org.dormedex.tateapp.models.art.Artwork;
import org.dormedex.tateapp.models.art.Room;
import org.dormedex.tateapp.models.tour.Tour;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface TateService {
    @GET("about.json")
    Call<About> getAbout();

    @GET("spaces.json")
    Call<JsonObject> getSpaces();

    @GET("galleries.json")
    Call<JsonObject> getGalleries();

    @GET("galleries/{gallery}/artists.json")
    Call<JsonObject> getGalleryArtists(@Path("gallery") String slug);

    @GET("galleries/{gallery}/overview.json")
    Call<GalleryOverview> getGalleryOverview(@Path("gallery") String slug);

    @GET("tours/{tour}.json")
    Call<Tour> getTour(@Path("tour") int tourId);

    @GET("galleries/{gallery}/rooms/{room}.json")
    Call<Room> getRoom(@Path("gallery") String slug, @Path("room") int roomId);

    @GET("galleries/{gallery}/artists/{artist}.json")
    Call<Artist> getArtist(@Path("gallery") String galleryId, @Path("artist") String artistId);

    @GET("artworks/{artwork}.json")
    Call<Artwork> getArtwork(@Path("artwork") String artworkId);
}
