// Stand-in for com.google.firebase.FirebaseOptions (Firebase Android SDK, not to be had here): holds the
// project settings that FirebaseApp.initializeApp receives. Only the members the callers use.
package com.google.firebase;

public final class FirebaseOptions {

    private final String applicationId;
    private final String projectId;
    private final String apiKey;
    private final String gcmSenderId;

    private FirebaseOptions(Builder b) {
        applicationId = b.applicationId;
        projectId = b.projectId;
        apiKey = b.apiKey;
        gcmSenderId = b.gcmSenderId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getGcmSenderId() {
        return gcmSenderId;
    }

    public static final class Builder {
        private String applicationId;
        private String projectId;
        private String apiKey;
        private String gcmSenderId;

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setProjectId(String projectId) {
            this.projectId = projectId;
            return this;
        }

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder setGcmSenderId(String gcmSenderId) {
            this.gcmSenderId = gcmSenderId;
            return this;
        }

        /**
         * build checks no field here; the real one fails when the application ID is unset.
         */
        public FirebaseOptions build() {
            return new FirebaseOptions(this);
        }
    }
}
