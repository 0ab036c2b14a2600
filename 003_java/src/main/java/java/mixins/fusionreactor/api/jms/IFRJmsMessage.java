/*
 * Gives uniform access to a message's destination, IDs and properties, and lets propagation
 * key-value pairs be injected into it.
 */
package java.mixins.fusionreactor.api.jms;

import java.util.List;

public interface IFRJmsMessage {
  String getDestinationName();
  String getDestinationKind();
  boolean isTemporaryDestination();
  String getConversationId();
  String getMessageId();
  void injectPropagation(String key, String value);
  List<String> getPropertyNames();
  Object getObjectProperty(String name) throws Exception;
}
