/*
 * Holds the environment name and two service base URLs used by the SDK, starting with the prod
 * values; setEnvironment switches all three as one set.
 */
package com.dralelix.xee.sdk;

final class EnvironmentConfig {

    static String envName = "prod";

    static String cardDbUrl = "https://cardb.carplatform.example/v1/autorec/cardb/";

    static String timeSyncUrl = "http://prod.telematics.example:8080/api/timesync";


    /**
     * Any value other than stage or test, null included, selects the prod set. The fields are
     * plain statics, so readers see whatever the last call wrote.
     */
    static void setEnvironment(DQUtils.DraleLixEnvs env) {

        if (env == DQUtils.DraleLixEnvs.prod) {

            envName = "prod";

            cardDbUrl = "https://cardb.carplatform.example/v1/autorec/cardb/";

            timeSyncUrl = "http://prod.telematics.example:8080/api/timesync";

        } else if (env == DQUtils.DraleLixEnvs.stage) {

            envName = "stage";

            cardDbUrl = "https://cardbstaging.carplatform.example/v1/autorec/cardb/";

            timeSyncUrl = "http://stage.telematics.example:8080/api/timesync";

        } else if (env == DQUtils.DraleLixEnvs.test) {

            envName = "test";

            cardDbUrl = "https://cardbtesting.carplatform.example/v1/autorec/cardb/";

            timeSyncUrl = "http://beta.telematics.example:8080/api/timesync";

        } else {

            envName = "prod";

            cardDbUrl = "https://cardb.carplatform.example/v1/autorec/cardb/";

            timeSyncUrl = "http://prod.telematics.example:8080/api/timesync";

        }

    }

}
