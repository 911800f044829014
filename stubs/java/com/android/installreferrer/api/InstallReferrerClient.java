// Stands in for the Play install-referrer client. The referrer and its timestamps (seconds) come
// from the system properties installreferrer.referrer, installreferrer.clickTimestamp and
// installreferrer.installTimestamp; with no referrer set the feature is not supported. The
// listener is called synchronously from startConnection.
package com.android.installreferrer.api;

import android.content.Context;

public final class InstallReferrerClient {
    private ReferrerDetails details;

    private InstallReferrerClient() { }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public void startConnection(InstallReferrerStateListener listener) {
        String referrer = System.getProperty("installreferrer.referrer");
        details = referrer == null ? null
                : new ReferrerDetails(referrer, seconds("installreferrer.clickTimestamp"), seconds("installreferrer.installTimestamp"));
        listener.onInstallReferrerSetupFinished(details == null ? InstallReferrerResponse.FEATURE_NOT_SUPPORTED : InstallReferrerResponse.OK);
    }

    public ReferrerDetails getInstallReferrer() {
        if (details == null) throw new IllegalStateException("Service not connected");
        return details;
    }

    public void endConnection() { details = null; }

    private static long seconds(String property) {
        try {
            return Long.parseLong(System.getProperty(property, "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static final class Builder {
        private Builder() { }

        public InstallReferrerClient build() { return new InstallReferrerClient(); }
    }

    public static final class InstallReferrerResponse {
        public static final int OK = 0;
        public static final int FEATURE_NOT_SUPPORTED = 2;

        private InstallReferrerResponse() { }
    }
}
