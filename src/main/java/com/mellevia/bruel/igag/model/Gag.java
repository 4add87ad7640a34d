/*
 * Data for one gag: an id, its links, a title and like and unlike counts, all fixed at
 * construction, plus a like state and a favorite flag that can change later. The fixed
 * serialVersionUID keeps serialized copies readable after class changes that stay compatible with
 * Java serialization.
 */
package com.mellevia.bruel.igag.model;

import java.io.Serializable;

public class Gag implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String url;
	private String title;
	private String imageLink;
	private String hdImageLink;
	private int likes;
	private int unlikes;
	private String commentLink;
	// 0 neutral, 1 liked, 2 disliked
	private int state;
	/**
	 * The constructor sets neither state nor favorite, so every new Gag starts neutral (0) and not
	 * a favorite.
	 */
	private boolean favorite;

	public Gag(int id, String url, String title, String imageLink, String hdImageLink, int likes, int unlikes, String commentLink) {
		this.id = id;
		this.url = url;
		this.title = title;
		this.imageLink = imageLink;
		this.hdImageLink = hdImageLink;
		this.likes = likes;
		this.unlikes = unlikes;
		this.commentLink = commentLink;
	}

	public int getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}

	public String getTitle() {
		return title;
	}

	public String getImageLink() {
		return imageLink;
	}

	public String getHdImageLink() {
		return hdImageLink;
	}

	public int getLikes() {
		return likes;
	}

	public int getUnlikes() {
		return unlikes;
	}

	public String getCommentLink() {
		return commentLink;
	}

	public int getState() {
		return state;
	}

	/**
	 * The value is stored as given, with no check that it is 0, 1 or 2.
	 */
	public void setState(int state) {
		this.state = state;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	@Override
	public String toString() {
		// url, hdImageLink, commentLink and favorite are left out of this text.
		return "Gag [id=" + id + ", title=" + title + ", imageLink=" + imageLink + ", likes=" + likes + ", unlikes=" + unlikes + ", state=" + state + "]";
	}
}
