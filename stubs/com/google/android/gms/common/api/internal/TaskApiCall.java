// Stand-in for Google Play services' TaskApiCall: a call to run on a connected client, with the
// features it needs.
package com.google.android.gms.common.api.internal;

import common.ApiFeature;

import remote.ClientCall;

import tasks.TaskSource;

public final class TaskApiCall {
    final ApiFeature[] features;
    final boolean autoResolveMissingFeatures;
    private final ClientCall call;

    TaskApiCall(ApiFeature[] features, boolean autoResolveMissingFeatures, ClientCall call) {
        this.features = features;
        this.autoResolveMissingFeatures = autoResolveMissingFeatures;
        this.call = call;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void execute(Object client, TaskSource source) {
        call.execute(client, source);
    }

    public static final class Builder {
        private ApiFeature[] features;
        private boolean autoResolveMissingFeatures;
        private ClientCall call;

        public Builder setFeatures(ApiFeature... features) {
            this.features = features;
            return this;
        }

        public Builder setAutoResolveMissingFeatures(boolean autoResolveMissingFeatures) {
            this.autoResolveMissingFeatures = autoResolveMissingFeatures;
            return this;
        }

        public Builder run(ClientCall call) {
            this.call = call;
            return this;
        }

        /**
         * Builds even when run() was never called, which Play services rejects in build(); here
         * execute() fails instead.
         */
        public TaskApiCall build() {
            return new TaskApiCall(features, autoResolveMissingFeatures, call);
        }
    }
}
