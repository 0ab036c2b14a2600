/*
 * Declares methods to be matched onto Kafka's producer record class under the fr.mixin.kafka key.
 * Three of them add, remove or replace a header by key, and one reads the values of a set of
 * tracked header keys as text. Every added method reaches the headers through headers(), which is
 * typed as the nested Proxy$1 interface. The @Mapping entries pair Proxy$1, Proxy$2 and Proxy$3
 * with Kafka's Headers, RecordHeaders and Header types. IProducerRecord, named as the matcher's
 * interface type, lists the added methods beside the record's own accessors, so a matched record
 * can be used through that one interface.
 */
package java.mixins.fusionreactor.api.kafka;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.header.Header;

@ClassMatcher(
    value = "org/apache/kafka/clients/producer/ProducerRecord",
    interfaceType = ProducerRecord.IProducerRecord.class,
    systemKey = "fr.mixin.kafka"
)
public class ProducerRecord<K, V> {

    public String topic() { return null; }

    public Long timestamp() { return null; }

    public K key() { return null; }

    public Integer partition() { return null; }

    public V value() { return null; }

    /**
     * Returns the record's headers as Proxy$1; the mappings on each added method pair that name
     * with Kafka's Headers, so add, remove and headers(key) below stand for the Headers calls.
     */
    public Proxy$1 headers() {
        return null;
    }

    @MixinMethod(mappings = {
        @Mapping(oldName = "java/mixins/fusionreactor/api/kafka/ProducerRecord$Proxy$1", newName = "org/apache/kafka/common/header/Headers"),
        @Mapping(oldName = "java/mixins/fusionreactor/api/kafka/ProducerRecord$Proxy$2", newName = "org/apache/kafka/common/header/internals/RecordHeaders"),
        @Mapping(oldName = "java/mixins/fusionreactor/api/kafka/ProducerRecord$Proxy$3", newName = "org/apache/kafka/common/header/Header")
    })
    public Object $fr$addHeader(String key, byte[] value) {
        // Proxy$1 declares that add hands back the headers object; it is returned here as Object,
        // which is how IProducerRecord declares it.
        return headers().add(key, value);
    }

    @MixinMethod(mappings = {
        @Mapping(oldName = "java/mixins/fusionreactor/api/kafka/ProducerRecord$Proxy$1", newName = "org/apache/kafka/common/header/Headers"),
        @Mapping(oldName = "java/mixins/fusionreactor/api/kafka/ProducerRecord$Proxy$2", newName = "org/apache/kafka/common/header/internals/RecordHeaders"),
        @Mapping(oldName = "java/mixins/fusionreactor/api/kafka/ProducerRecord$Proxy$3", newName = "org/apache/kafka/common/header/Header")
    })
    public Object $fr$removeHeader(String key) {
        // Kafka's Headers.remove drops every header stored under key; a key with no headers leaves
        // the set unchanged.
        return headers().remove(key);
    }

    @MixinMethod(mappings = {
        @Mapping(oldName = "java/mixins/fusionreactor/api/kafka/ProducerRecord$Proxy$1", newName = "org/apache/kafka/common/header/Headers"),
        @Mapping(oldName = "java/mixins/fusionreactor/api/kafka/ProducerRecord$Proxy$2", newName = "org/apache/kafka/common/header/internals/RecordHeaders"),
        @Mapping(oldName = "java/mixins/fusionreactor/api/kafka/ProducerRecord$Proxy$3", newName = "org/apache/kafka/common/header/Header")
    })
    public Object $fr$injectTraceHeader(String key, byte[] value) {
        // remove runs before add, so any header already under key is gone first; with two old
        // headers under key, one call leaves a single header holding the new value. The chain
        // works because remove returns the headers object, as Proxy$1 declares.
        return headers().remove(key).add(key, value);
    }

    @MixinMethod(mappings = {
        @Mapping(oldName = "java/mixins/fusionreactor/api/kafka/ProducerRecord$Proxy$1", newName = "org/apache/kafka/common/header/Headers"),
        @Mapping(oldName = "java/mixins/fusionreactor/api/kafka/ProducerRecord$Proxy$2", newName = "org/apache/kafka/common/header/internals/RecordHeaders"),
        @Mapping(oldName = "java/mixins/fusionreactor/api/kafka/ProducerRecord$Proxy$3", newName = "org/apache/kafka/common/header/Header")
    })
    public Map<String, List<String>> $fr$getTrackedHeaders() {
        // An empty tracked-key set yields null rather than an empty map, so a caller can tell
        // "nothing tracked" apart from "tracked but not present".
        if (KafkaMixinUtils.TRACKED_HEADER_KEYS.isEmpty()) {
            return null;
        }
        Map<String, List<String>> headerMap = new HashMap<>();
        try {
            // Each tracked key gets its own pass over headers(key), which yields every header
            // stored under that key.
            Iterator<String> keyIterator = KafkaMixinUtils.TRACKED_HEADER_KEYS.iterator();
            while (keyIterator.hasNext()) {
                String headerKey = keyIterator.next();
                List<String> headerList = new ArrayList<>();
                Iterator<Header> headerIterator = headers().headers(headerKey).iterator();
                while (headerIterator.hasNext()) {
                    Header header = headerIterator.next();
                    // Bytes are decoded as UTF-8. A null header value has no text and is skipped.
                    if (header.value() != null) {
                        String headerValue = new String(header.value(), StandardCharsets.UTF_8);
                        headerList.add(headerValue);
                    }
                }
                // A key whose headers are all absent or null-valued is left out rather than mapped
                // to an empty list. Example: tracked {a, b} with headers a=x, a=y and b holding
                // null gives {a=[x, y]}.
                if (!headerList.isEmpty()) {
                    headerMap.put(headerKey, headerList);
                }
            }
            return headerMap;
        } catch (Throwable e) {
            // Any Throwable thrown by the header calls ends the loop and returns the map built so
            // far, possibly empty, instead of propagating.
            return headerMap;
        }
    }

    /**
     * Mapped to Kafka's Header; declares only the key and value accessors.
     */
    private interface Proxy$3 {
        String key();
        byte[] value();
    }

    /**
     * Mapped to Kafka's Headers, and declares only the calls the added methods make; add and
     * remove return the headers themselves so calls can chain.
     */
    public interface Proxy$1 extends Iterable<Header> {
        Proxy$1 add(String key, byte[] value);
        Proxy$1 remove(String key);
        Iterable<Header> headers(String key);
    }

    /**
     * Mapped to Kafka's concrete RecordHeaders class.
     */
    private class Proxy$2 implements Proxy$1 {
        @Override
        public Proxy$1 add(String key, byte[] value) {
            return null;
        }

        @Override
        public Proxy$1 remove(String key) {
            return null;
        }

        @Override
        public Iterator<Header> iterator() {
            return null;
        }

        @Override
        public Iterable<Header> headers(String key) {
            return null;
        }
    }

    /**
     * Lists the four added $fr$ methods together with the record's topic, key, value, partition
     * and timestamp accessors.
     */
    public interface IProducerRecord<K, V> {
        Object $fr$addHeader(String key, byte[] value);

        Object $fr$removeHeader(String key);

        Object $fr$injectTraceHeader(String key, byte[] value);

        Map<String, List<String>> $fr$getTrackedHeaders();

        String topic();

        K key();

        V value();

        Integer partition();

        Long timestamp();
    }
}
