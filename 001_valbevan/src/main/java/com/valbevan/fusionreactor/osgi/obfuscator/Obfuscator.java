package com.valbevan.fusionreactor.osgi.obfuscator;

/**
 * The agent's obfuscation service. The plugin obfuscates attributes itself; it only needs the service present.
 */
public class Obfuscator implements IObfuscator {
}
