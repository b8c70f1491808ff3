/*
 * Singleton that returns the JVM's http.agent property as the user-agent.
 */
package com.tapsdk.tapad.internal.utils;

/**
 * The user-agent for log uploads: the system's http.agent, the same for every endpoint.
 */
public class UserAgentProvider {
    private static final UserAgentProvider INSTANCE = new UserAgentProvider();

    public static UserAgentProvider getInstance() {
        return INSTANCE;
    }

    public String getUserAgent(String endpoint) {
        // Null when the property is unset.
        return System.getProperty("http.agent");
    }
}
