/*
 * A set of query parameters built through Builder. It holds two maps, one keyed by
 * CriteriaParameter and one by free-form strings, and returns each either as a map or as a
 * URL-encoded query string. Building requires at least one enum-keyed parameter.
 */
package dk.daltario.stp.taskplanner.data.process.extension;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class Criteria {
    /**
     * Shares the builder's maps, so adding to the same Builder after build also changes this
     * Criteria.
     */
    private Builder builder;

    private Criteria() {
    }

    private Criteria(Builder builder) {
        this.builder = builder;
    }

    /**
     * Returns the builder's own map, not a copy.
     */
    public Map<CriteriaParameter, String> getCriteriaParametersAsMap() {
        return builder.criteriaParameters;
    }

    /**
     * Keys are converted through CriteriaParameter.toString, so Owner becomes "owner_id".
     */
    public Map<String, String> getCriteriaParametersAsMapString() {
        Map<String, String> parameterAsMapString = new HashMap<>();
        for (Map.Entry<CriteriaParameter, String> entry : builder.criteriaParameters.entrySet())
            parameterAsMapString.put(entry.getKey().toString(), entry.getValue());
        return parameterAsMapString;
    }

    /**
     * A bare Uri.Builder is used only to encode pairs, e.g. Owner=5 and Resident=7 give
     * "owner_id=5&resident_id=7". Pairs come out in HashMap iteration order, not in the order they
     * were added.
     */
    public String getCriteriaParametersAsQueryString() {
        Uri.Builder uriBuilder = new Uri.Builder();

        for (Map.Entry<CriteriaParameter, String> entry : builder.criteriaParameters.entrySet()) {
            uriBuilder.appendQueryParameter(entry.getKey().toString(), entry.getValue());
        }

        return uriBuilder.build().getEncodedQuery();
    }

    public Map<String, String> getCustomCriteriaParametersAsMap() {
        return builder.customCriteriaParameters;
    }

    public String getCustomCriteriaParametersAsQueryString() {
        Uri.Builder uriBuilder = new Uri.Builder();

        for (Map.Entry<String, String> entry : builder.customCriteriaParameters.entrySet()) {
            uriBuilder.appendQueryParameter(entry.getKey().toString(), entry.getValue());
        }

        return uriBuilder.build().getEncodedQuery();
    }

    /**
     * Each constant maps to the parameter name that is actually sent; toString returns that name
     * instead of the constant name.
     */
    public enum CriteriaParameter {
        Owner("owner_id"),
        Employee("employee_id"),
        Resident("resident_id"),
        StartDate("start_date"),
        EndDate("end_date"),
        User("id"),
        TaskPlannerUsersForOwner("taskPlaner_users_by_owner_id"),
        TaskPlannerResidentsForOwner("taskPlaner_residents_by_owner_id"),
        TaskPlannerEmployeesForOwner("taskPlaner_employee_by_owner_id"),
        TaskPlannerRole("taskPlaner_role");


        private final String value;

        CriteriaParameter(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return this.value;
        }
    }

    // Builder class
    public static class Builder {
        /**
         * HashMaps, so adding the same key twice keeps only the last value.
         */
        private Map<CriteriaParameter, String> criteriaParameters;
        private Map<String, String> customCriteriaParameters;

        public Builder() {
            criteriaParameters = new HashMap<>();
            customCriteriaParameters = new HashMap<>();
        }

        public Builder addCustomCriteria(String key, String value) {
            customCriteriaParameters.put(key, value);
            return this;
        }

        public Builder addCriteria(CriteriaParameter criteriaParameter, String value) {
            // String.valueOf turns a null value into the text "null".
            criteriaParameters.put(criteriaParameter, String.valueOf(value));
            return this;
        }

        /**
         * Only the enum-keyed map is checked: custom parameters alone fail, and any single
         * CriteriaParameter passes, not only the three named in the message.
         */
        public Criteria build() throws Exception {
            if (criteriaParameters.isEmpty()) {
                throw new Exception("Empty parameters or missed mandatory fields. At least one from "
                        + CriteriaParameter.Owner.toString() + ", " + CriteriaParameter.Employee +
                        " or " + CriteriaParameter.Resident + " should be added.");
            }
            return new Criteria(this);
        }
    }


}
