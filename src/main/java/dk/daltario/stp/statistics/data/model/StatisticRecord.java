/*
 * Read-only contract: an implementation supplies the id, address and event, and nothing here sets
 * them.
 */
package dk.daltario.stp.statistics.data.model;

/**
 * What a screen reports to Statistics.next: the address and id of what was shown and the event.
 */
public interface StatisticRecord {

    long getUrlId();

    String getUrl();

    String getEvent();
}
