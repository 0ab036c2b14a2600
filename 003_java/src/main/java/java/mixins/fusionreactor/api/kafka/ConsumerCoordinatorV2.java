/*
 * Gives a second way to read the consumer group id on AbstractCoordinator: it takes the groupId
 * field of the rebalanceConfig object instead of a field on the coordinator itself, and the
 * Mapping pairs the nested proxy type with Kafka's GroupRebalanceConfig.
 */
package java.mixins.fusionreactor.api.kafka;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;

@ClassMatcher(value="org/apache/kafka/clients/consumer/internals/AbstractCoordinator",
				interfaceType=ConsumerCoordinator.IConsumerCoordinator.class,
				systemKey = "fr.mixin.kafka")
public abstract class ConsumerCoordinatorV2 {
	
	private static class Proxy$GroupRebalanceConfig {
		String groupId;
	}
	
	Proxy$GroupRebalanceConfig rebalanceConfig;
	
	@MixinMethod(mappings= {
			@Mapping(oldName="java/mixins/fusionreactor/api/kafka/ConsumerCoordinatorV2$Proxy$GroupRebalanceConfig",
					 newName="org/apache/kafka/clients/GroupRebalanceConfig")
			})
	String $fr$getGroupId() {
		Proxy$GroupRebalanceConfig config = rebalanceConfig;
		// When rebalanceConfig is unset, the group id is reported as null instead of failing.
		if (config==null) {
			return null;
		}
		return config.groupId;
	}
	
}
