package com.valbevan.fusionreactor.plugin.observability.trace.internal;

import com.valbevan.fusionreactor.osgi.pluginservice.IPluginService;
import com.valbevan.fusionreactor.plugin.IPlugin;
import com.valbevan.fusionreactor.plugin.IPluginPlatform;

import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Service;

/**
 * Created only by the declarative services runtime. It is activated immediately, ignores
 * configuration, and is registered as both IPlugin and IPluginService.
 */
@SuppressWarnings("unused")
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service({IPlugin.class, IPluginService.class})
public class TracePlugin implements IPlugin, IPluginService {

  /**
   * Get this as a plugin instance.
   *
   * @return this plugin instance
   */
  public IPlugin getPlugin() {
    // The same object serves both registered services.
    return this;
  }

  /**
   * Init the plugin with platform. Nothing is done here.
   *
   * @param iPluginPlatform the platform interface that provides services
   */
  public void init(IPluginPlatform iPluginPlatform) {
  }

  public boolean isConfigurable() {
    return false;
  }

  /**
   * This plugin has no configuration elements.
   * @return null
   */
  public List getUxPluginConfigurationElements() {
    return null;
  }

  /**
   * This plugin has no configuration elements to configure.
   * @param map the configured elements
   * @return null
   */
  public List configure(Map map) {
    return null;
  }

}
