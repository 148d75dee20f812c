/*
 * A plain holder with setters only. Each field's JSON name is fixed by @SerializedName, so
 * renaming a Java field does not change the JSON. Being Serializable lets the whole object travel
 * in an Intent.
 */
package dk.daltario.stp.statistics.data.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One statistic as sent to the server: the identity set by Statistics.init plus one record. It
 * travels to StatisticsService as an intent extra and is written by Gson into {"statistic":[...]}.
 */
public class StatisticElement implements Serializable {

    /**
     * The annotation values are the JSON keys; here they match the field names.
     */
    @SerializedName("customerName")
    private String customerName;

    @SerializedName("locationName")
    private String locationName;

    @SerializedName("language")
    private String language;

    /**
     * Sent as the string it was given; no format is enforced here.
     */
    @SerializedName("timeStamp")
    private String timeStamp;

    @SerializedName("deviceId")
    private String deviceId;

    /**
     * Primitives have defaults: guest is false, and userId and urlId are 0 when never set, and
     * Gson writes these values out. Null strings, by contrast, are left out under Gson's default
     * settings.
     */
    @SerializedName("guest")
    private boolean guest;

    @SerializedName("userId")
    private long userId;

    @SerializedName("url")
    private String url;

    @SerializedName("urlId")
    private long urlId;

    @SerializedName("event")
    private String event;

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setGuest(boolean guest) {
        this.guest = guest;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUrlId(long urlId) {
        this.urlId = urlId;
    }

    public void setEvent(String event) {
        this.event = event;
    }
}
