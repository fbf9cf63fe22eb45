package com.pelririx.app.model;

/**
 * The screen EditProfileActivity shows, with its toolbar title.
 * The titles live on shared enum constants.
 */
public enum EditPreferenceCurrentFragment {

    PUBLIC("Public Profile"),ANONYMOUS("Anonymous Profile"),CROPPER("Crop Image"),
    SETTING("Settings");
    private String toolBarTitle;

    EditPreferenceCurrentFragment(String toolBarTitle) {
        this.toolBarTitle=toolBarTitle;
    }

    public String getToolBarTitle() {
        return toolBarTitle;
    }

    /**
     * Calling this changes the title for every user of that constant for the rest of the process.
     */
    public void setToolBarTitle(String toolBarTitle) {
        this.toolBarTitle = toolBarTitle;
    }
}
