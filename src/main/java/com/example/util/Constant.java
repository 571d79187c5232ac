/*
 * Shared static configuration: endpoint URLs, JSON key names, a download folder, grid sizes, and a
 * few mutable static fields that carry the current category, search state and device id between
 * screens.
 */
package com.example.util;

import java.io.Serializable;

public class Constant implements Serializable {

	private static final long serialVersionUID = 1L;

	/** API Url */
	public static final String CATEGORY_URL          = "http://imagesite.example/cat_api.php";
	/**
	 * URLs ending in "p=" expect a page number appended directly, as in LATEST_URL + 2; the three
	 * paged endpoints differ only in their o parameter.
	 */
	public static final String LATEST_URL            = "http://imagesite.example/Apiapp/Api_1_0.php?o=recientes&p=";
	/**
	 * The CATEGORY_ variants carry no page parameter, so callers append their own query; the
	 * popular fragment adds "&a=" with CATEGORY_NAME and "&p=" with the page.
	 */
	public static final String CATEGORY_RECENT_URL   = "http://imagesite.example/Apiapp/Api_1_0.php?o=recientes";
	public static final String MOSTVOTED_URL         = "http://imagesite.example/Apiapp/Api_1_0.php?o=populares&p=";
	public static final String CATEGORY_POPULAR_URL  = "http://imagesite.example/Apiapp/Api_1_0.php?o=populares";
	public static final String TOP_URL               = "http://imagesite.example/Apiapp/Api_1_0.php?o=top&p=";
	public static final String CATEGORY_TOP_URL      = "http://imagesite.example/Apiapp/Api_1_0.php?o=top";
	public static final String VOTEUPDOWN_URL        = "http://imagesite.example/vote_api.php?id=";
	public static final String VOTE_COUNT_URL        = "http://imagesite.example/get_vote_api.php?id=";
	public static final String SEARCH_URL            = "http://imagesite.example/Apiapp/Search_1_0.php?p=";

	public static String CATEGORY_NAME_URL;
	/**
	 * Key of the JSON array holding image entries; each entry is read through the image and
	 * thumbUrl keys defined below.
	 */
	public static final String LATEST_ARRAY_NAME     = "HD_wallpaper";

	public static final String LATEST_IMAGE_CATEGORY_NAME    = "name";
	public static final String LATEST_IMAGE_CATEGORY_URL     = "urlname";

	public static final String LATEST_IMAGE_URL      = "image";

	public static final String LATEST_THUMB_URL      = "thumbUrl";

	public static final String LATEST_LIKE            = "like";

	/**
	 * Mutable and shared by every reader; it must be set before a category fragment builds its
	 * request, or Java string concatenation puts the text "null" into the URL.
	 */
	public static String CATEGORY_NAME;

	public static boolean IS_SEARCH   = false;

	public static String SEARCH;

	/** Download image file path */
	public static final String DOWNLOAD_SDCARD_FOLDER_PATH_WALLPAPER = "/TodoImagenes/";

	public static String DEVICE_ID;

	/**
	 * The popular fragment sizes its grid from MyApp.getNoOfGridColumns() rather than this value,
	 * but it does read GRID_PADDING, as a dip count.
	 */
	public static final int NUM_OF_COLUMNS = 3;

	public static final int GRID_PADDING = 5;

	public static final int NUM_OF_COLUMNS_SINGLE = 3;

}
