package com.alvelio.viss.model;

/**
 * One section of the magazine tab strip: its shown title, the magazine action it loads and the
 * category passed with that action (null for actions that take none).
 */
public class MagazineTab {
	private String title;
	private String action;
	private String category;

	public MagazineTab(String title, String action, String category) {
		this.title = title;
		this.action = action;
		this.category = category;
	}

	public String getTitle() {
		return title;
	}

	public String getAction() {
		return action;
	}

	public String getCategory() {
		return category;
	}
}
