package com.valbevan.fusionreactor.plugin;

/**
 * The platform that hosts plugins, handed to {@link IPlugin#init(IPluginPlatform)}.
 */
public interface IPluginPlatform {
}
