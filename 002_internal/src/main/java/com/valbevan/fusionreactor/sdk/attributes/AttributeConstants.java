package com.valbevan.fusionreactor.sdk.attributes;

import io.opentelemetry.api.common.AttributeKey;

/**
 * Keys of the span attributes that the tracer sets itself.
 */
public class AttributeConstants {
    /**
     * Set on a child span started when its parent already has more children than the limit.
     */
    public static final AttributeKey<Boolean> TOO_MANY_CHILDREN_KEY = AttributeKey.booleanKey("too_many_children");

    /**
     * The client id of the session, set on every sampled span.
     */
    public static final AttributeKey<String> CLIENT_ID_KEY = AttributeKey.stringKey("client_id");
}
