package com.valbevan.fusionreactor.osgi.pluginservice;

/**
 * The service under which a plugin bundle registers itself with the platform.
 */
public interface IPluginService {
}
