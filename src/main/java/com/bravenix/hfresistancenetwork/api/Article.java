package com.bravenix.hfresistancenetwork.api;

import android.net.Uri;

/**
 * Proxy class for accessing the pkrss Article class.
 */

public class Article {
    private com.pkmmte.pkrss.Article pkrssArticle;

    public Article(com.pkmmte.pkrss.Article pkrssArticle) {
        this.pkrssArticle = pkrssArticle;
    }

    public int getId(){
       return pkrssArticle.getId();
    }

    public String getTitle(){
        return pkrssArticle.getTitle();
    }

    public Uri getThumbnail(){
        return pkrssArticle.getImage();
    }

    public String getAuthor(){
        return pkrssArticle.getAuthor();
    }

    public long getDate(){
        return pkrssArticle.getDate();
    }

    public Uri getSource(){
        return pkrssArticle.getSource();
    }

    public String getSummary(){
        //TODO: Maybe we should get actual summary here, currently were using the description
        return pkrssArticle.getDescription();
    }
}
