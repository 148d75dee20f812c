/*
 * Pairs each icon constant with a lowercase text key, and declares the same constants in the same
 * order as SmileId, so the two can be matched through name(). Most keys equal the lowercased
 * constant name, but BOOKS, MUSIC_LIBRARY, SUN and NO_SMILE use other keys, and toString returns
 * the key rather than the name.
 */
package dk.daltario.dialognet.data.entity.extension;

public enum SmileName {
    FLAG("flag"),
    HAPPY("happy"),
    LAUGH("laugh"),
    SAD("sad"),
    MEETING("meeting"),
    STUDY("study"),
    BOOKS("study2"),
    CALENDAR("calendar"),
    MAP("map"),
    CHURCH("church"),
    TREE("tree"),
    EASTER("easter"),
    CAKE("cake"),
    MUSIC("music"),
    ALERT("alert"),
    BUS("bus"),
    CAR("car"),
    NO_SMILE("noicon"),
    CARDS("cards"),
    COFFEE("coffee"),
    DANCE("dance"),
    GUITAR("guitar"),
    GYMNASTIC("gymnastic"),
    HEART("heart"),
    MOON("moon"),
    MUSIC_LIBRARY("music2"),
    PARTY("party"),
    PRESENT("present"),
    SPEECH("speech"),
    SUN("sun_icon"),
    TRUMPET("trumpet"),
    VIOLIN("violin");

    private final String value;

    SmileName(final String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
