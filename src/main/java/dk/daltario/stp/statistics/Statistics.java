/*
 * Keeps one process-wide set of session details (customer, location, language, device id, user id,
 * guest flag) and turns each StatisticRecord into a StatisticElement handed to StatisticsService.
 * init stores the details in the static instance and in Preferences, so next can rebuild them from
 * Preferences when no instance exists. reset is init with empty strings, user 0 and guest false,
 * which also overwrites the stored values.
 */
package dk.daltario.stp.statistics;

import android.content.Context;
import android.content.Intent;

import dk.daltario.stp.statistics.data.model.StatisticElement;
import dk.daltario.stp.statistics.data.model.StatisticRecord;
import dk.daltario.stp.statistics.utils.Preferences;

import java.util.Date;

public final class Statistics {

    private String customer = "";
    private String location = "";
    private String language = "";
    private String deviceId = "";
    private long userId;
    private boolean guest;

    /**
     * The single instance. It is null until init runs or the first next call loads it from
     * Preferences.
     */
    private static Statistics statistics;
    /**
     * Set by init, and by next when it has to load. saveCredentials and loadCredentials both read
     * Preferences through it, so it must be set before either runs.
     */
    private static Context context;

    private static final String CUSTOMER_KEY = "customer";
    private static final String LOCATION_KEY = "location";
    private static final String DEVICE_ID_KEY = "device_id";
    private static final String LANGUAGE_KEY = "language";
    private static final String GUEST_KEY = "guest";
    private static final String USER_ID_KEY = "user_id";

    private Statistics(String customer,
                       String location,
                       String language,
                       String deviceId,
                       long userId,
                       boolean guest){

        this.customer = customer;
        this.location = location;
        this.language = language;
        this.deviceId = deviceId;
        this.userId = userId;
        this.guest = guest;

    }

    public static void init(Context context,
                            String customer,
                            String location,
                            String language,
                            String deviceId,
                            long userId,
                            boolean isGuest){

        statistics = new Statistics(customer, location, language, deviceId, userId, isGuest);
        // The context is assigned before saveCredentials, since saving writes Preferences through
        // it.
        Statistics.context = context;
        saveCredentials();
    }

    private static void loadCredentials(){

        Preferences preferences = Preferences.getInstance(context);
        // Whatever Preferences returns for a missing key becomes the field value. An instance is
        // always created, so next proceeds even if init never ran in any session.
        statistics = new Statistics(
                preferences.getString(CUSTOMER_KEY),
                preferences.getString(LOCATION_KEY),
                preferences.getString(LANGUAGE_KEY),
                preferences.getString(DEVICE_ID_KEY),
                preferences.getLong(USER_ID_KEY),
                preferences.getBoolean(GUEST_KEY));

    }

    private static void saveCredentials(){

        Preferences preferences = Preferences.getInstance(context);

        preferences.set(CUSTOMER_KEY, statistics.customer);
        preferences.set(LOCATION_KEY, statistics.location);
        preferences.set(LANGUAGE_KEY, statistics.language);
        preferences.set(DEVICE_ID_KEY, statistics.deviceId);
        preferences.set(GUEST_KEY, statistics.guest);
        preferences.set(USER_ID_KEY, statistics.userId);

    }

    public static void reset(Context context){
        init(context, "", "", "", "", 0, false);
    }

    public static void next(Context context, StatisticRecord statisticRecord){

        // Loads from Preferences only when no instance exists. The context passed here is stored
        // only in that case, while the service below is always started with the caller's context.
        if(statistics == null){
            Statistics.context = context;
            loadCredentials();
        }

        // A null record is ignored and nothing is sent.
        if(statistics != null && statisticRecord != null) {

            StatisticElement statisticElement = new StatisticElement();
            statisticElement.setCustomerName(statistics.customer);
            statisticElement.setLanguage(statistics.language);
            statisticElement.setLocationName(statistics.location);
            // The current time in epoch milliseconds, as a decimal string.
            statisticElement.setTimeStamp(String.valueOf(new Date().getTime()));
            statisticElement.setDeviceId(statistics.deviceId);
            statisticElement.setGuest(statistics.guest);
            statisticElement.setUserId(statistics.userId);
            statisticElement.setUrl(statisticRecord.getUrl());
            statisticElement.setUrlId(statisticRecord.getUrlId());
            statisticElement.setEvent(statisticRecord.getEvent());

            final Intent intent = new Intent(context, StatisticsService.class);
            // The element travels as an intent extra under the key "StatisticElement", which the
            // service must read with the same key. Delivery is left to the service.
            intent.putExtra("StatisticElement", statisticElement);
            context.startService(intent);
        }

    }


}
