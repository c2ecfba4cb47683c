/*
 * Delivers a list of news articles, or an error event built through the Throwable constructor.
 */
package com.bravenix.hfresistancenetwork.api.event;

import com.bravenix.hfresistancenetwork.api.Article;

import java.util.ArrayList;
import java.util.List;

public class NewsFeedUpdateEvent extends Event {

	public NewsFeedUpdateEvent() {}
	
	public NewsFeedUpdateEvent(Throwable t) {
		setThrowable(t);
	}
	
	public NewsFeedUpdateEvent(List<Article> articleList) {
		this.articleList = articleList;
	}

	/**
	 * Starts empty, so the error and no-arg constructors return an empty list rather than null.
	 * The list constructor replaces it with the given list, which may itself be null.
	 */
	private List<Article> articleList = new ArrayList<Article>();
	
	public List<Article> getArticles() {
		return this.articleList;
	}
	
}
