package com.valbevan.fusionreactor.capi.license;

import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A new session id for each start of the agent, and the client id from the {@code client.id} setting, or, when that
 * is absent, one derived from the working directory and the {@code name} setting, so it stays the same across starts.
 */
public class SessionProvider implements ISessionProvider {

    private final String sessionId = UUID.randomUUID().toString();
    private final String clientId;

    public SessionProvider(final IConfiguration configuration) {
        final String configured = configuration.getStringValueOrDefault("client.id", null);
        this.clientId = configured != null && !configured.isEmpty() ? configured : UUID.nameUUIDFromBytes(
                (System.getProperty("user.dir") + "|" + configuration.getStringValueOrDefault("name", ""))
                        .getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String getClientId() {
        return clientId;
    }
}
