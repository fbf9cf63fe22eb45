package com.pelririx.app.model;

/**
 * The two profiles of a user. name() is what the server and the settings store use; getType() is
 * the numeric code the edit screens pass around.
 */
public enum ProfileType {
    PUBLIC(1),
    ANONYMOUS(2);

    private final int type;

    ProfileType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * Returns null for a code that is neither 1 nor 2.
     */
    public static ProfileType getProfileType(int type) {
        for (ProfileType profileType : values()) {
            if (profileType.type == type) {
                return profileType;
            }
        }
        return null;
    }
}
