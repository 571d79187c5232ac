/*
 * Plain holder for a category's name and URL string, each read and written through a getter and
 * setter pair with no checks.
 */
package com.example.item;

public class ItemCategory {

	private String CategoryName;

	private String URL;

	/** Getter for CategoryName */
	public String getCategoryName() {
		return CategoryName;
	}

	/** Setter for CategoryName */
	public void setCategoryName(String categoryname) {
		this.CategoryName = categoryname;
	}

	public String getCategoryURL() {
		return URL;
	}

	public void setCategoryURL(String URL) {
		this.URL = URL;
	}

}
