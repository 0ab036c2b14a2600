package com.valbevan.fusionreactor.plugin;

import java.util.List;
import java.util.Map;

/**
 * A plugin that the platform initialises and may configure.
 */
public interface IPlugin {
    void init(IPluginPlatform platform);

    boolean isConfigurable();

    List getUxPluginConfigurationElements();

    List configure(Map configuration);
}
