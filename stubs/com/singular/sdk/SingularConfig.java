// Stand-in for the Singular attribution SDK's SingularConfig: the settings given to Singular.init.
package com.singular.sdk;

public class SingularConfig {
    public String facebookAppId;
}
