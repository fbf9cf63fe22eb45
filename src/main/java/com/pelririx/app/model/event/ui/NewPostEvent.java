/*
 * UI event with one flag that marks whether a new post is available. The flag defaults to false.
 */
package com.pelririx.app.model.event.ui;

public class NewPostEvent {
    private boolean isNewPostAvailable;

    public boolean isNewPostAvailable() {
        return isNewPostAvailable;
    }

    public void setNewPostAvailable(boolean newPostAvailable) {
        isNewPostAvailable = newPostAvailable;
    }
}
