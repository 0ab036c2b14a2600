/*
 * Declares methods to be matched onto the Kafka Streams StampedRecord class. They read every
 * header key, the text of the last header for a given key, and the record's value. Header access
 * goes through headers(), typed as Proxy$1, whose iterator yields Proxy$3 entries; the @Mapping
 * entries pair these two interfaces and Proxy$2 with Kafka's Headers, Header and RecordHeaders.
 * Both header readers catch any Throwable and fall back to what they already have, so a failed
 * lookup is not passed on to the caller.
 */
package java.mixins.fusionreactor.api.kafka;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@ClassMatcher(
    value = "org/apache/kafka/streams/processor/internals/StampedRecord",
    interfaceType = StampedRecord.IFRStampedRecord.class,
    systemKey = "fr.mixin.kafka"
)
public class StampedRecord<V> {

    /**
     * The record's value field, which $fr$getValue hands back untyped.
     */
    public V value;

    public Proxy$1 headers() {
        return null;
    }

    @MixinMethod(mappings = {
        @Mapping(oldName = "java/mixins/fusionreactor/api/kafka/StampedRecord$Proxy$1", newName = "org/apache/kafka/common/header/Headers"),
        @Mapping(oldName = "java/mixins/fusionreactor/api/kafka/StampedRecord$Proxy$2", newName = "org/apache/kafka/common/header/internals/RecordHeaders"),
        @Mapping(oldName = "java/mixins/fusionreactor/api/kafka/StampedRecord$Proxy$3", newName = "org/apache/kafka/common/header/Header")
    })
    public Iterable<String> $fr$getHeaderKeys() {
        List<String> headerKeys = new ArrayList<>();
        try {
            // One key is added per header, duplicates included, in iteration order: headers a, b,
            // a give [a, b, a].
            Iterator<Proxy$3> iterator = headers().iterator();
            while (iterator.hasNext()) {
                Proxy$3 header = iterator.next();
                String headerKey = header.key();
                headerKeys.add(headerKey);
            }
            return headerKeys;
        } catch (Throwable e) {
            // On failure the keys read so far are returned: possibly an empty list, but never
            // null.
            return headerKeys;
        }
    }

    @MixinMethod(mappings = {
        @Mapping(oldName = "java/mixins/fusionreactor/api/kafka/StampedRecord$Proxy$1", newName = "org/apache/kafka/common/header/Headers"),
        @Mapping(oldName = "java/mixins/fusionreactor/api/kafka/StampedRecord$Proxy$2", newName = "org/apache/kafka/common/header/internals/RecordHeaders"),
        @Mapping(oldName = "java/mixins/fusionreactor/api/kafka/StampedRecord$Proxy$3", newName = "org/apache/kafka/common/header/Header")
    })
    public String $fr$getHeaderValue(String key) {
        try {
            // lastHeader picks the header added last under key, so when a key has two entries only
            // the newer value is read.
            Proxy$3 header = headers().lastHeader(key);
            if (header == null) {
                return null;
            }
            byte[] value = header.value();
            // A header that is present but holds a null value reads as null, the same as no header
            // at all.
            if (value == null) {
                return null;
            }
            // Bytes are decoded as UTF-8; malformed sequences become replacement characters rather
            // than throwing.
            return new String(value, StandardCharsets.UTF_8);
        } catch (Throwable e) {
            return null;
        }
    }

    @MixinMethod
    public Object $fr$getValue() {
        return value;
    }

    private interface Proxy$3 {
        String key();
        byte[] value();
    }

    /**
     * Unlike the producer-side Proxy$1, this one iterates as Proxy$3, so each entry exposes key()
     * and value() through the Header mapping.
     */
    private interface Proxy$1 extends Iterable<Proxy$3> {
        Proxy$3 lastHeader(String key);
    }

    private class Proxy$2 implements Proxy$1 {
        @Override
        public Proxy$3 lastHeader(String key) {
            return null;
        }

        @Override
        public Iterator<Proxy$3> iterator() {
            return null;
        }
    }

    /**
     * Besides the three added methods, lists topic, partition, key, value and offset, with
     * partition and offset as primitives.
     */
    public interface IFRStampedRecord {
        Iterable<String> $fr$getHeaderKeys();

        String $fr$getHeaderValue(String key);

        Object $fr$getValue();

        String topic();

        int partition();

        Object key();

        Object value();

        long offset();
    }
}
