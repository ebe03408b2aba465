/*
 * Plain holder of a video's title, description and id. It is Serializable so an instance can be
 * written whole with Java serialization, which needs every field to stay serializable.
 */
package com.sellario.resQ.model;

import java.io.Serializable;

/**
 * A help video: its title, description and video id.
 */
public class VideoListModel implements Serializable {

    private String title;
    private String description;
    private String videoID;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getVideoID() {
        return videoID;
    }

    public void setVideoID(String videoID) {
        this.videoID = videoID;
    }
}
