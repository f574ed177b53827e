// Stand-in for Google Play services' table of features of the client telemetry service.
package base;

import common.ApiFeature;

public final class ServiceFeatures {
    public static final ApiFeature telemetry = new ApiFeature("client_telemetry", 1);
    public static final ApiFeature[] apiFeatures = {telemetry};
    public static final ApiFeature[] callFeatures = {telemetry};
}
