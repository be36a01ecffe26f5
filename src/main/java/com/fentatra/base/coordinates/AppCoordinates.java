package com.fentatra.base.coordinates;

/** The coordinates of an app: its owner and its name. */
public final class AppCoordinates {
    /** The app's owner. */
    private final String owner;

    /** The app's name. */
    private final String name;

    /** Creates the coordinates of the app of this owner and name. */
    public AppCoordinates(String owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    /** @return the app's owner. */
    public String getOwner() {
        return owner;
    }

    /** @return the app's name. */
    public String getName() {
        return name;
    }

    /** @return owner/name. */
    @Override
    public String toString() {
        return owner + "/" + name;
    }
}
