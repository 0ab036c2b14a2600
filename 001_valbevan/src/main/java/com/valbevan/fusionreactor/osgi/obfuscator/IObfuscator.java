package com.valbevan.fusionreactor.osgi.obfuscator;

/**
 * The obfuscation service that the plugin components reference.
 */
public interface IObfuscator {
}
