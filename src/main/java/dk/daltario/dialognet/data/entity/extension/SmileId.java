/*
 * Pairs each named icon constant with a fixed integer code. toString returns that code as decimal
 * text instead of the constant name, so name() is the way to get the identifier, and values()
 * follows declaration order, not numeric order.
 */
package dk.daltario.dialognet.data.entity.extension;

public enum SmileId {
    FLAG(12410),
    HAPPY(12411),
    LAUGH(12412),
    SAD(12417),
    MEETING(12414),
    STUDY(12418),
    BOOKS(12419),
    CALENDAR(12406),
    MAP(12413),
    CHURCH(12408),
    TREE(12420),
    EASTER(12409),
    CAKE(12405),
    MUSIC(12415),
    ALERT(12403),
    BUS(12404),
    CAR(12407),
    NO_SMILE(3936),
    CARDS(28556),
    COFFEE(28557),
    DANCE(28549),
    GUITAR(28561),
    GYMNASTIC(28554),
    HEART(28562),
    MOON(28552),
    MUSIC_LIBRARY(28550),
    PARTY(28555),
    PRESENT(28553),
    SPEECH(28558),
    SUN(28551),
    TRUMPET(28560),
    VIOLIN(28559);

    private final int value;

    SmileId(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
