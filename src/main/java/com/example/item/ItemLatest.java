/*
 * Plain holder for one image entry: a full image URL, a thumbnail URL and a like value, all kept
 * as strings exactly as given, with no validation.
 */
package com.example.item;

public class ItemLatest {

	private String ImageUrl;

	private String Like;

	private String ThumbUrl;

	/** Getter for ImageUrl */
	public String getImageurl() {
		return ImageUrl;
	}

	/** Setter for ImageUrl */
	public void setImageurl(String imageurl) {
		this.ImageUrl = imageurl;
	}

	public String getLike() {
		return Like;
	}

	public void setLike(String like) {
		this.Like = like;
	}
	
	public void setThumbUrl(String thumbUrl){
		this.ThumbUrl=thumbUrl;
	}
	public String getThumbUrl(){
		return ThumbUrl;
	}
	

}
