package com.valbevan.fusionreactor.agent.pointcuts.kafka;

/**
 * Switches of the Kafka instrumentation.
 */
public class KafkaBundleActivator {
    /**
     * The Kafka mixins and the pointcuts that rely on them are on unless the system property fr.mixin.kafka (the
     * ConsumerRecord template's systemKey) is "false".
     */
    public static final boolean KAFKA_MIXIN_ENABLED = Boolean.parseBoolean(System.getProperty("fr.mixin.kafka", "true"));
}
