/*
 * Holds the app's shared string keys and static lookup tables for four venue maps, indexed by the
 * venue keys "britain", "modern", "liverpool" and "stives", each of which has an entry in every
 * public venue-keyed map here. Static fields and blocks run top to bottom at class load, so each
 * private per-venue table is filled before the public aggregate map that stores a reference to it.
 * From a venue key a caller can read the map id, style name, two side-view drawables, a
 * colour-to-floor table, two floor coordinate lists, two reference dimensions and the floor
 * titles. The colour tables yield Float floor numbers and the title tables are keyed by Float, so
 * a floor found from a colour can be looked up for its title directly. Nested classes group
 * screen-name, show-type and category strings, and a last map spells out three-letter day codes.
 */
package org.dormedex.tateapp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.dormedex.tateapp.models.MapCoordinates;

/**
 * Only static members, so nothing needs an instance; every table is filled once during class
 * initialisation, before the first read of any static member completes.
 */
public class Constants {

	/**
	 * Each value down to KEY_ROOM_SERIALIZED is the constant's name after KEY_ in lower case, so
	 * code on both sides of a lookup stays in step as long as it uses the constant rather than a
	 * copied literal.
	 */
	public static final String KEY_SHOW             = "show";
	public static final String KEY_ROOM		        = "room";
	public static final String KEY_GALLERY		    = "gallery";
	public static final String KEY_EVENT		    = "event";
	public static final String KEY_ARTIST	    	= "artist";
	public static final String KEY_ARTWORK    		= "artwork";
	public static final String KEY_VENUE            = "venue";
    public static final String KEY_SHOW_ABOUT       = "show_about";
    public static final String KEY_ROOM_SERIALIZED  = "room_serialized";

    // Maps
	public static final String KEY_MAPS_SPACES_CODE           = "spaces_code";
	public static final String KEY_MAPS_FLOOR_LEVEL           = "floor_level";

    /**
     * Holds the same value as ScreenName.OVERVIEW, so the two constants compare equal with equals.
     */
    public static final String OVERVIEW_SCREEN_NAME = "overview";
    /**
     * The braces belong to the value, so text searched or replaced for this marker must contain
     * "{user_location}" with them; a bare user_location does not match.
     */
    public static final String USER_LOCATION_MARKER = "{user_location}";
    public static final String VENUE_TYPE_MEMBERS_ROOM = "members_room";
    public static final String mapsApiKey = "YOUR_MAPS_API_KEY";
    public static final String mapsCustomer = "tate";
    /**
     * The array is public and writable, but TOUR_LOCALES copies its elements at class load, so
     * later writes to the array do not reach the set.
     */
    public static final String[] TOUR_LANG_VALUES = new String[]{"en","de","es","fr","it"};
	/**
	 * "en" is one of the five tour codes, so falling back to this default always gives a member of
	 * TOUR_LOCALES.
	 */
	public static final String DEFAULT_USER_LANGUAGE_CODE = "en";
    /**
     * Must stay below TOUR_LANG_VALUES, since static fields initialise in textual order and Java
     * rejects the forward reference; contains is case-sensitive, so "EN" is not found.
     */
    public static final Set<String> TOUR_LOCALES = new HashSet<String>(Arrays.asList(TOUR_LANG_VALUES));

    // Maps
	public static final HashMap<String, String> MAPS_IDS = new HashMap<String, String>();
	static {
		MAPS_IDS.put("britain", "56cc88fe31b475517f0d8385");
		MAPS_IDS.put("modern", "56d823ef35aac051a9929d8c");
		MAPS_IDS.put("liverpool", "57e12658317ebfaa79c9d835");
		MAPS_IDS.put("stives", "5982e045bde5854a4d3d8b04");
	}

	/**
	 * Style names per venue key are stored in mixed case, unlike the keys, so any comparison
	 * against them needs the exact spelling.
	 */
	public static final HashMap<String, String> MAPS_STYLES= new HashMap<String, String>();
	static {
		MAPS_STYLES.put("britain", "TateBritain");
		MAPS_STYLES.put("modern", "TateModern");
		MAPS_STYLES.put("liverpool", "TateLiverpool");
		MAPS_STYLES.put("stives", "TateStIves");
	}

	/**
	 * Values are int resource ids from the generated R class, not images, and are fixed when the
	 * app is built.
	 */
	public static final HashMap<String, Integer> MAPS_SIDEVIEWS= new HashMap<String, Integer>();
	static {
        MAPS_SIDEVIEWS.put("britain", R.drawable.tate_britain_side_view);
        MAPS_SIDEVIEWS.put("modern", R.drawable.tate_modern_side_view);
        MAPS_SIDEVIEWS.put("liverpool", R.drawable.tate_liverpool_side_view_maps);
        MAPS_SIDEVIEWS.put("stives", R.drawable.tate_stives_side_view);
	}

	/**
	 * Second drawable per venue, paired by key with MAPS_SIDEVIEWS; both maps hold all four
	 * venues, so the two can be fetched together for any of them.
	 */
	public static final HashMap<String, Integer> MAPS_SIDEVIEWS_COLOUR_OVERLAY= new HashMap<String, Integer>();
	static {
		MAPS_SIDEVIEWS_COLOUR_OVERLAY.put("britain", R.drawable.tate_britain_side_colours);
		MAPS_SIDEVIEWS_COLOUR_OVERLAY.put("modern", R.drawable.tate_modern_side_colours);
        MAPS_SIDEVIEWS_COLOUR_OVERLAY.put("liverpool", R.drawable.tate_liverpool_side_colour);
        MAPS_SIDEVIEWS_COLOUR_OVERLAY.put("stives", R.drawable.tate_stives_side_colours);
	}

	/**
	 * Keys are 24-bit RGB values with no alpha byte, so "ffff00" parses to 16776960; an Android
	 * colour int for the same opaque colour is 0xFFFFFF00, which is -256, so it must be masked
	 * with 0xFFFFFF before get or the lookup returns null.
	 */
	private static final HashMap<Integer, Float> MAPS_COLOUR_OVERLAYS_BRITAIN = new HashMap<Integer, Float>();
	static {
		// Colours can share a floor: "0000ff" and "ff00ff" both give 1.0, and "ff0000" and
		// "00ff00" both give 2.0, so the table cannot be inverted to one colour per floor.
		MAPS_COLOUR_OVERLAYS_BRITAIN.put(Integer.parseInt("ffff00", 16), 0.0f);
		MAPS_COLOUR_OVERLAYS_BRITAIN.put(Integer.parseInt("0000ff", 16), 1.0f);
		MAPS_COLOUR_OVERLAYS_BRITAIN.put(Integer.parseInt("ff00ff", 16), 1.0f);
		MAPS_COLOUR_OVERLAYS_BRITAIN.put(Integer.parseInt("ff0000", 16), 2.0f);
		MAPS_COLOUR_OVERLAYS_BRITAIN.put(Integer.parseInt("00ff00", 16), 2.0f);
	}

    /**
     * Eleven colours, one for each floor from 0 to 10; for example "0056a4" parses to 22180 and
     * yields 0.0.
     */
    private static final HashMap<Integer, Float> MAPS_COLOUR_OVERLAYS_MODERN = new HashMap<Integer, Float>();
	static {
		MAPS_COLOUR_OVERLAYS_MODERN.put(Integer.parseInt("0056a4", 16), 0.0f);// Level 0
		MAPS_COLOUR_OVERLAYS_MODERN.put(Integer.parseInt("595959", 16), 1.0f);// Level 1
		MAPS_COLOUR_OVERLAYS_MODERN.put(Integer.parseInt("ff0000", 16), 2.0f);// Level 2
		MAPS_COLOUR_OVERLAYS_MODERN.put(Integer.parseInt("8562a7", 16), 3.0f);// Level 3
		MAPS_COLOUR_OVERLAYS_MODERN.put(Integer.parseInt("00bff0", 16), 4.0f);// Level 4
		MAPS_COLOUR_OVERLAYS_MODERN.put(Integer.parseInt("827a0d", 16), 5.0f);// Level 5
		MAPS_COLOUR_OVERLAYS_MODERN.put(Integer.parseInt("9e4218", 16), 6.0f);// Level 6
		MAPS_COLOUR_OVERLAYS_MODERN.put(Integer.parseInt("ea148c", 16), 7.0f);// Level 7
		MAPS_COLOUR_OVERLAYS_MODERN.put(Integer.parseInt("085d24", 16), 8.0f);// Level 8
		MAPS_COLOUR_OVERLAYS_MODERN.put(Integer.parseInt("f16d54", 16), 9.0f);// Level 9
		MAPS_COLOUR_OVERLAYS_MODERN.put(Integer.parseInt("eb212e", 16), 10.0f);// Level 10
	}

	/**
	 * Floor numbers can be negative: "333399" yields -1.0, and no colour yields 3.0, so the values
	 * are floor numbers and not positions in a list.
	 */
	private static final HashMap<Integer, Float> MAPS_COLOUR_OVERLAYS_LIVERPOOL = new HashMap<Integer, Float>();
	static {
		MAPS_COLOUR_OVERLAYS_LIVERPOOL.put(Integer.parseInt("333399", 16), -1.0f);//"Basement"
		MAPS_COLOUR_OVERLAYS_LIVERPOOL.put(Integer.parseInt("00a453", 16), 0.0f);//"Ground Floor"
		MAPS_COLOUR_OVERLAYS_LIVERPOOL.put(Integer.parseInt("00a99c", 16), 1.0f);//"Floor 1"
		MAPS_COLOUR_OVERLAYS_LIVERPOOL.put(Integer.parseInt("00afed", 16), 2.0f);//"Floor 2"
		MAPS_COLOUR_OVERLAYS_LIVERPOOL.put(Integer.parseInt("0073b9", 16), 4.0f);//"Floor 4"
	}

    /**
     * Four colours for floors 1 to 4; no colour yields 0.0 for this venue, so code that assumes a
     * floor 0 gets no match here.
     */
    private static final HashMap<Integer, Float> MAPS_COLOUR_OVERLAYS_STIVES = new HashMap<Integer, Float>();
	static {
		MAPS_COLOUR_OVERLAYS_STIVES.put(Integer.parseInt("ae6f91", 16), 1.0f);//"Level 1"
		MAPS_COLOUR_OVERLAYS_STIVES.put(Integer.parseInt("6f9aae", 16), 2.0f);//"Level 2"
		MAPS_COLOUR_OVERLAYS_STIVES.put(Integer.parseInt("6fad8b", 16), 3.0f);//"Level 3"
		MAPS_COLOUR_OVERLAYS_STIVES.put(Integer.parseInt("eaea9c", 16), 4.0f);//"Level 4"

	}

	/**
	 * Holds references to the private tables rather than copies, and must stay below them because
	 * static initialisers run in textual order and a forward reference is rejected.
	 */
	public static final HashMap <String, HashMap<Integer, Float> > MAPS_COLOUR_OVERLAYS = new HashMap <String, HashMap<Integer, Float> >();
	static {
		MAPS_COLOUR_OVERLAYS.put("britain", MAPS_COLOUR_OVERLAYS_BRITAIN);
		MAPS_COLOUR_OVERLAYS.put("modern", MAPS_COLOUR_OVERLAYS_MODERN);
		MAPS_COLOUR_OVERLAYS.put("liverpool", MAPS_COLOUR_OVERLAYS_LIVERPOOL);
		MAPS_COLOUR_OVERLAYS.put("stives", MAPS_COLOUR_OVERLAYS_STIVES);
	}

	/**
	 * Each entry gives a floor, an optional section label (null or "Clore") and two coordinates
	 * that stay below the first and second values in MAPS_ORIGINAL_DIMENS_BRITAIN, 1080 and 834.
	 */
	private static final ArrayList<MapCoordinates> MAPS_LEVEL_COORDINATES_BRITAIN = new ArrayList<MapCoordinates>();
	static {
		MAPS_LEVEL_COORDINATES_BRITAIN.add(new MapCoordinates(0, null,   490, 735));
		MAPS_LEVEL_COORDINATES_BRITAIN.add(new MapCoordinates(1, null,   375, 476));
		// Floors 1 and 2 each appear twice, with null and with "Clore", so a search must match
		// floor and label together: floor 1 with null gives 375, 476 and with "Clore" gives 880,
		// 476.
		MAPS_LEVEL_COORDINATES_BRITAIN.add(new MapCoordinates(1, "Clore", 880, 476));
		MAPS_LEVEL_COORDINATES_BRITAIN.add(new MapCoordinates(2, null,   375, 268));
		MAPS_LEVEL_COORDINATES_BRITAIN.add(new MapCoordinates(2, "Clore", 933, 268));
	}

	/**
	 * Five floors share the first coordinate 483; the second falls as the floor rises, from 622 at
	 * -1 to 85 at 4, and floor 3 has no entry.
	 */
	private static final ArrayList<MapCoordinates> MAPS_LEVEL_COORDINATES_LIVERPOOL = new ArrayList<MapCoordinates>();
	static {
		// Liverpool
		MAPS_LEVEL_COORDINATES_LIVERPOOL.add(new MapCoordinates(-1, null, 483, 622));// -1: Bottom left
		MAPS_LEVEL_COORDINATES_LIVERPOOL.add(new MapCoordinates(0, null,  483, 520));// 0: Bottom left
		MAPS_LEVEL_COORDINATES_LIVERPOOL.add(new MapCoordinates(1, null,  483, 411));// 1: Bottom left
		MAPS_LEVEL_COORDINATES_LIVERPOOL.add(new MapCoordinates(2, null,  483, 300));// 2: Bottom left
        MAPS_LEVEL_COORDINATES_LIVERPOOL.add(new MapCoordinates(4, null,  483, 85));// 4: Bottom left
	}

	/**
	 * Floors 0 to 6 appear under "W" and "E", floors 0 and 1 again with null, and floors 7 to 10
	 * only with null, so one floor can have up to three entries.
	 */
	private static final ArrayList<MapCoordinates> MAPS_LEVEL_COORDINATES_MODERN = new ArrayList<MapCoordinates>();
	static {
		MAPS_LEVEL_COORDINATES_MODERN.add(new MapCoordinates(0, "W", 340, 1268));
		MAPS_LEVEL_COORDINATES_MODERN.add(new MapCoordinates(1, "W", 340, 1160));
		MAPS_LEVEL_COORDINATES_MODERN.add(new MapCoordinates(2, "W", 340, 1052));
		MAPS_LEVEL_COORDINATES_MODERN.add(new MapCoordinates(3, "W", 340, 948));
		MAPS_LEVEL_COORDINATES_MODERN.add(new MapCoordinates(4, "W", 340, 842));
		MAPS_LEVEL_COORDINATES_MODERN.add(new MapCoordinates(5, "W", 340, 732));
		MAPS_LEVEL_COORDINATES_MODERN.add(new MapCoordinates(6, "W", 340, 622));
		   	   	   
		MAPS_LEVEL_COORDINATES_MODERN.add(new MapCoordinates(0, "E", 825, 1268));
		MAPS_LEVEL_COORDINATES_MODERN.add(new MapCoordinates(1, "E", 825, 1160));
		MAPS_LEVEL_COORDINATES_MODERN.add(new MapCoordinates(2, "E", 825, 1052));
		MAPS_LEVEL_COORDINATES_MODERN.add(new MapCoordinates(3, "E", 825, 948));
		MAPS_LEVEL_COORDINATES_MODERN.add(new MapCoordinates(4, "E", 825, 842));
		MAPS_LEVEL_COORDINATES_MODERN.add(new MapCoordinates(5, "E", 825, 732));
		MAPS_LEVEL_COORDINATES_MODERN.add(new MapCoordinates(6, "E", 825, 622));

		// The null-label rows for floors 0 and 1 sit at first coordinate 580, between the "W"
		// column at 340 and the "E" column at 825; floors 7 to 10 reuse the 825 of the "E" column.
		MAPS_LEVEL_COORDINATES_MODERN.add(new MapCoordinates(0, null, 580, 1268));
		MAPS_LEVEL_COORDINATES_MODERN.add(new MapCoordinates(1, null, 580, 1190));
		MAPS_LEVEL_COORDINATES_MODERN.add(new MapCoordinates(7, null, 825, 512));
		MAPS_LEVEL_COORDINATES_MODERN.add(new MapCoordinates(8, null, 825, 404));
		MAPS_LEVEL_COORDINATES_MODERN.add(new MapCoordinates(9, null, 825, 298));
		MAPS_LEVEL_COORDINATES_MODERN.add(new MapCoordinates(10, null, 825, 191));
	}

	/**
	 * Only floors 1 to 4, with uneven gaps in the second coordinate: 1060 to 869 is 191, while 869
	 * to 388 is 481.
	 */
	private static final ArrayList<MapCoordinates> MAPS_LEVEL_COORDINATES_STIVES = new ArrayList<MapCoordinates>();
	static {
		MAPS_LEVEL_COORDINATES_STIVES.add(new MapCoordinates(1, null, 1134, 1060));// Level 1
		MAPS_LEVEL_COORDINATES_STIVES.add(new MapCoordinates(2, null, 1134, 869)); // Level 2
		MAPS_LEVEL_COORDINATES_STIVES.add(new MapCoordinates(3, null, 1134, 388)); // Level 3
		MAPS_LEVEL_COORDINATES_STIVES.add(new MapCoordinates(4, null, 1134, 102)); // Level 4
	}

	/**
	 * The lists keep insertion order, so any access by index depends on the order of the add calls
	 * above.
	 */
	public static final HashMap <String, ArrayList<MapCoordinates> > MAPS_LEVEL_COORDINATES = new HashMap <String, ArrayList<MapCoordinates> >();
	static {
		MAPS_LEVEL_COORDINATES.put("britain", MAPS_LEVEL_COORDINATES_BRITAIN);
		MAPS_LEVEL_COORDINATES.put("modern", MAPS_LEVEL_COORDINATES_MODERN);
		MAPS_LEVEL_COORDINATES.put("liverpool", MAPS_LEVEL_COORDINATES_LIVERPOOL);
		MAPS_LEVEL_COORDINATES.put("stives", MAPS_LEVEL_COORDINATES_STIVES);
	}


	/**
	 * Same floors and labels as MAPS_LEVEL_COORDINATES_BRITAIN, with every first coordinate 75
	 * higher and the second 44 to 54 higher; floor 0 moves from 490, 735 to 565, 784.
	 */
	private static final ArrayList<MapCoordinates> MAPS_LEVEL_COORDINATES_LOCATION_BRITAIN = new ArrayList<MapCoordinates>();
	static {
		MAPS_LEVEL_COORDINATES_LOCATION_BRITAIN.add(new MapCoordinates(0, null,   565, 784));
		MAPS_LEVEL_COORDINATES_LOCATION_BRITAIN.add(new MapCoordinates(1, null,   450, 520));
		MAPS_LEVEL_COORDINATES_LOCATION_BRITAIN.add(new MapCoordinates(1, "Clore", 955, 520));
		MAPS_LEVEL_COORDINATES_LOCATION_BRITAIN.add(new MapCoordinates(2, null,   450, 322));
		MAPS_LEVEL_COORDINATES_LOCATION_BRITAIN.add(new MapCoordinates(2, "Clore", 1008, 322));
	}

	/**
	 * The first coordinate is 560, 77 above the 483 of the level list, and the second coordinates
	 * are shifted by 20, 14, 16, 18 and 17 for floors -1 to 4.
	 */
	private static final ArrayList<MapCoordinates> MAPS_LEVEL_COORDINATES_LOCATION_LIVERPOOL = new ArrayList<MapCoordinates>();
	static {
		// Liverpool
		MAPS_LEVEL_COORDINATES_LOCATION_LIVERPOOL.add(new MapCoordinates(-1, null, 560, 642));// -1: Bottom left
		MAPS_LEVEL_COORDINATES_LOCATION_LIVERPOOL.add(new MapCoordinates(0, null,  560, 534));// 0: Bottom left
		MAPS_LEVEL_COORDINATES_LOCATION_LIVERPOOL.add(new MapCoordinates(1, null,  560, 427));// 1: Bottom left
		MAPS_LEVEL_COORDINATES_LOCATION_LIVERPOOL.add(new MapCoordinates(2, null,  560, 318));// 2: Bottom left
        MAPS_LEVEL_COORDINATES_LOCATION_LIVERPOOL.add(new MapCoordinates(4, null,  560, 102));
	}

	/**
	 * First coordinates sit 70 higher for "W" (340 to 410) and 75 higher for "E" and null (825 to
	 * 900, 580 to 655) than in MAPS_LEVEL_COORDINATES_MODERN; there is no null-label row for floor
	 * 1, so that search finds no match here.
	 */
	private static final ArrayList<MapCoordinates> MAPS_LEVEL_COORDINATES_LOCATION_MODERN = new ArrayList<MapCoordinates>();
	static {
		MAPS_LEVEL_COORDINATES_LOCATION_MODERN.add(new MapCoordinates(0, "W", 410, 1282));
		MAPS_LEVEL_COORDINATES_LOCATION_MODERN.add(new MapCoordinates(1, "W", 410, 1175));
		MAPS_LEVEL_COORDINATES_LOCATION_MODERN.add(new MapCoordinates(2, "W", 410, 1067));
		MAPS_LEVEL_COORDINATES_LOCATION_MODERN.add(new MapCoordinates(3, "W", 410, 960));
		MAPS_LEVEL_COORDINATES_LOCATION_MODERN.add(new MapCoordinates(4, "W", 410, 852));
		MAPS_LEVEL_COORDINATES_LOCATION_MODERN.add(new MapCoordinates(5, "W", 410, 745));
		MAPS_LEVEL_COORDINATES_LOCATION_MODERN.add(new MapCoordinates(6, "W", 410, 637));

		MAPS_LEVEL_COORDINATES_LOCATION_MODERN.add(new MapCoordinates(0, "E", 900, 1282));
		MAPS_LEVEL_COORDINATES_LOCATION_MODERN.add(new MapCoordinates(1, "E", 900, 1175));
		MAPS_LEVEL_COORDINATES_LOCATION_MODERN.add(new MapCoordinates(2, "E", 900, 1067));
		MAPS_LEVEL_COORDINATES_LOCATION_MODERN.add(new MapCoordinates(3, "E", 900, 960));
		MAPS_LEVEL_COORDINATES_LOCATION_MODERN.add(new MapCoordinates(4, "E", 900, 852));
		MAPS_LEVEL_COORDINATES_LOCATION_MODERN.add(new MapCoordinates(5, "E", 900, 745));
		MAPS_LEVEL_COORDINATES_LOCATION_MODERN.add(new MapCoordinates(6, "E", 900, 637));

		MAPS_LEVEL_COORDINATES_LOCATION_MODERN.add(new MapCoordinates(0, null, 655, 1282));
		MAPS_LEVEL_COORDINATES_LOCATION_MODERN.add(new MapCoordinates(7, null, 900, 530));
		MAPS_LEVEL_COORDINATES_LOCATION_MODERN.add(new MapCoordinates(8, null, 900, 421));
		MAPS_LEVEL_COORDINATES_LOCATION_MODERN.add(new MapCoordinates(9, null, 900, 315));
		// The second coordinate for floor 10 is 161, 30 below the 191 of the level list, while
		// every other row here sits above its counterpart.
		MAPS_LEVEL_COORDINATES_LOCATION_MODERN.add(new MapCoordinates(10, null, 900, 161));
	}

    /**
     * The first coordinate here is 100 lower than in MAPS_LEVEL_COORDINATES_STIVES, 1034 against
     * 1134, while the second coordinates are identical.
     */
    private static final ArrayList<MapCoordinates> MAPS_LEVEL_COORDINATES_LOCATION_STIVES =  new ArrayList<MapCoordinates>();
    static {
        MAPS_LEVEL_COORDINATES_LOCATION_STIVES.add(new MapCoordinates(1, null, 1034, 1060));// Level 1
        MAPS_LEVEL_COORDINATES_LOCATION_STIVES.add(new MapCoordinates(2, null, 1034, 869)); // Level 2
        MAPS_LEVEL_COORDINATES_LOCATION_STIVES.add(new MapCoordinates(3, null, 1034, 388)); // Level 3
        MAPS_LEVEL_COORDINATES_LOCATION_STIVES.add(new MapCoordinates(4, null, 1034, 102)); // Level 4
    }

	public static final HashMap <String, ArrayList<MapCoordinates> > MAPS_LEVEL_COORDINATES_LOCATION = new HashMap <String, ArrayList<MapCoordinates> >();
	static {
		MAPS_LEVEL_COORDINATES_LOCATION.put("britain", MAPS_LEVEL_COORDINATES_LOCATION_BRITAIN);
		MAPS_LEVEL_COORDINATES_LOCATION.put("modern", MAPS_LEVEL_COORDINATES_LOCATION_MODERN);
        MAPS_LEVEL_COORDINATES_LOCATION.put("liverpool", MAPS_LEVEL_COORDINATES_LOCATION_LIVERPOOL);
        MAPS_LEVEL_COORDINATES_LOCATION.put("stives", MAPS_LEVEL_COORDINATES_LOCATION_STIVES);
	}

	/**
	 * Two values per venue, read by position as index 0 then index 1; every coordinate above stays
	 * below them, for example the largest "stives" first coordinate, 1134, against 1280.
	 */
	private static final ArrayList<Integer> MAPS_ORIGINAL_DIMENS_BRITAIN = new ArrayList<Integer>();
	static {
		MAPS_ORIGINAL_DIMENS_BRITAIN.add(1080);
		MAPS_ORIGINAL_DIMENS_BRITAIN.add(834);
	}

	private static final ArrayList<Integer> MAPS_ORIGINAL_DIMENS_MODERN =  new ArrayList<Integer>();
	static {
		MAPS_ORIGINAL_DIMENS_MODERN.add(1080);
		MAPS_ORIGINAL_DIMENS_MODERN.add(1338);
	}

	private static final ArrayList<Integer> MAPS_ORIGINAL_DIMENS_LIVERPOOL =  new ArrayList<Integer>();
	static {
		MAPS_ORIGINAL_DIMENS_LIVERPOOL.add(960);
		MAPS_ORIGINAL_DIMENS_LIVERPOOL.add(681);
	}

	private static final ArrayList<Integer> MAPS_ORIGINAL_DIMENS_STIVES =  new ArrayList<Integer>();
	static {
		MAPS_ORIGINAL_DIMENS_STIVES.add(1280);
		MAPS_ORIGINAL_DIMENS_STIVES.add(1352);
	}

	/**
	 * Values are boxed Integers, so comparing two of them with == compares references and is
	 * reliable only within the small-integer cache, which 681 to 1352 lies outside.
	 */
	public static final HashMap <String, ArrayList<Integer> > MAPS_ORIGINAL_DIMENS = new HashMap <String, ArrayList<Integer> >();
	static {
	MAPS_ORIGINAL_DIMENS.put("britain", MAPS_ORIGINAL_DIMENS_BRITAIN);
	MAPS_ORIGINAL_DIMENS.put("modern", MAPS_ORIGINAL_DIMENS_MODERN);
	MAPS_ORIGINAL_DIMENS.put("liverpool", MAPS_ORIGINAL_DIMENS_LIVERPOOL);
	MAPS_ORIGINAL_DIMENS.put("stives", MAPS_ORIGINAL_DIMENS_STIVES);
	}

	/**
	 * Keys are boxed Floats and Float.equals compares bit patterns, so a lookup must pass a Float;
	 * an Integer 0 or a Double 0.0 returns null, and so does -0.0f.
	 */
	private static final HashMap<Float, String> KEY_FLOOR_TITLES_BRITAIN = new HashMap<Float, String>();
	static {
		KEY_FLOOR_TITLES_BRITAIN.put(new Float(0), "Lower Floor");
		KEY_FLOOR_TITLES_BRITAIN.put(new Float(1), "Main Floor");
		KEY_FLOOR_TITLES_BRITAIN.put(new Float(2), "Upper Floor");
	}

	private static final HashMap<Float, String> KEY_FLOOR_TITLES_MODERN = new HashMap<Float, String>();
	static {
		KEY_FLOOR_TITLES_MODERN.put(new Float(0), "Level 0");
		KEY_FLOOR_TITLES_MODERN.put(new Float(1), "Level 1");
		KEY_FLOOR_TITLES_MODERN.put(new Float(2), "Level 2");
		KEY_FLOOR_TITLES_MODERN.put(new Float(3), "Level 3");
		KEY_FLOOR_TITLES_MODERN.put(new Float(4), "Level 4");
		KEY_FLOOR_TITLES_MODERN.put(new Float(5), "Level 5");
		KEY_FLOOR_TITLES_MODERN.put(new Float(6), "Level 6");
		KEY_FLOOR_TITLES_MODERN.put(new Float(7), "Level 7");
		KEY_FLOOR_TITLES_MODERN.put(new Float(8), "Level 8");
		KEY_FLOOR_TITLES_MODERN.put(new Float(9), "Level 9");
		KEY_FLOOR_TITLES_MODERN.put(new Float(10),"Level 10");
	}

	/**
	 * Titles run from -1 to 4 and include 3, which no colour in MAPS_COLOUR_OVERLAYS_LIVERPOOL
	 * produces.
	 */
	private static final HashMap<Float, String> KEY_FLOOR_TITLES_LIVERPOOL = new HashMap<Float, String>();
	static {
		KEY_FLOOR_TITLES_LIVERPOOL.put(new Float(-1),"Basement");
		KEY_FLOOR_TITLES_LIVERPOOL.put(new Float(0), "Ground Floor");
		KEY_FLOOR_TITLES_LIVERPOOL.put(new Float(1), "Floor 1");
		KEY_FLOOR_TITLES_LIVERPOOL.put(new Float(2), "Floor 2");
		KEY_FLOOR_TITLES_LIVERPOOL.put(new Float(3), "Floor 3");
		KEY_FLOOR_TITLES_LIVERPOOL.put(new Float(4),"Floor 4");
	}

	/**
	 * Floors 1 to 4 only, the same floors as in the "stives" colour and coordinate tables.
	 */
	private static final HashMap<Float, String> KEY_FLOOR_TITLES_STIVES = new HashMap<Float, String>();
	static {
		KEY_FLOOR_TITLES_STIVES.put(new Float(1), "Level 1");
		KEY_FLOOR_TITLES_STIVES.put(new Float(2), "Level 2");
		KEY_FLOOR_TITLES_STIVES.put(new Float(3), "Level 3");
		KEY_FLOOR_TITLES_STIVES.put(new Float(4), "Level 4");
	}

	/**
	 * The floor from MAPS_COLOUR_OVERLAYS is already a Float, so it can be passed straight to the
	 * title table of the same venue: for "modern", colour "0056a4" gives 0.0, which gives "Level
	 * 0".
	 */
	public static final HashMap<String, HashMap<Float, String> > KEY_FLOOR_TITLES = new HashMap<String, HashMap<Float, String> >();
	static {
		KEY_FLOOR_TITLES.put("britain", KEY_FLOOR_TITLES_BRITAIN);
		KEY_FLOOR_TITLES.put("modern", KEY_FLOOR_TITLES_MODERN);
		KEY_FLOOR_TITLES.put("liverpool", KEY_FLOOR_TITLES_LIVERPOOL);
		KEY_FLOOR_TITLES.put("stives", KEY_FLOOR_TITLES_STIVES);
	}
	
	public static final class ScreenName {
		public static final String OVERVIEW = "overview";
		public static final String MAP = "overview";
		public static final String ARTISTS = "artists";
		public static final String ACTIVITY = "activity";
		public static final String TOUR   = "tour";
		public static final String POI_STOP   = "point_of_interest";
		public static final String INSTRUCTION_STOP = "instruction";
		public static final String BREAK = "break";
		public static final String ROOM = "room";
		public static final String ART = "art";
		public static final String SCHEMATIC = "schematic";
        public static final String SIDE_VIEW = "side_view";
		public static final String ARTWORK = "artwork";
		public static final String PICKER = "picker";
		public static final String ABOUT = "about";
		
		/**
		 * Holds "picker" and "about"; contains uses equals, so a check with either literal returns
		 * true and every other ScreenName value is absent.
		 */
		public static final ArrayList<String> NON_PREFIXED_NAMES = new ArrayList<String>();
		static {
			NON_PREFIXED_NAMES.add(PICKER);
			NON_PREFIXED_NAMES.add(ABOUT);
		}

	}
	
	/**
	 * Not static, but its String fields are compile-time constants, which Java allows in inner
	 * classes, so they are read as Constants.ShowType.EXHIBITION without an instance.
	 */
	public final class ShowType {
		public static final String EXHIBITION = "exhibition";
		public static final String DISPLAY = "display";

	}
	
	/**
	 * "tours" is plural, unlike the "tour" of ScreenName.TOUR, and AUDIO is capitalised, so equals
	 * against "audio" is false.
	 */
	public static final class Category {
		public static final String BUTTON = "button";
		public static final String TOUR = "tours";

		public static final String AUDIO = "Audio";
	}

    /**
     * Keys are lower-case three-letter codes and get is case-sensitive, so "Mon" or "monday"
     * returns null rather than "Monday".
     */
    public static final HashMap<String,String> DAYS_OF_THE_WEEK = new HashMap<String, String>();
    static {
        DAYS_OF_THE_WEEK.put("mon","Monday");
        DAYS_OF_THE_WEEK.put("tue","Tuesday");
        DAYS_OF_THE_WEEK.put("wed","Wednesday");
        DAYS_OF_THE_WEEK.put("thu","Thursday");
        DAYS_OF_THE_WEEK.put("fri","Friday");
        DAYS_OF_THE_WEEK.put("sat","Saturday");
        DAYS_OF_THE_WEEK.put("sun","Sunday");
    }
}
