/*
 * Extends Kafka's ConsumerRecord with the IConsumerRecord accessors. Two added fields hold a
 * parent trace context and a parent transaction that callers set. The header methods read and
 * change the record's Kafka Headers through the headers() call, with the Mapping pairs naming
 * Headers, RecordHeaders and Header for the nested Proxy types. Header values are decoded as UTF-8
 * text, and the read paths that catch Throwable return null, or a partial map, instead of
 * throwing. Which keys are gathered for tracing comes from KafkaMixinUtils.TRACKED_HEADER_KEYS,
 * which is filled when that class is first loaded.
 */
package java.mixins.fusionreactor.api.kafka;

import java.management.fusionreactor.ITransaction;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@ClassMatcher(value="org/apache/kafka/clients/consumer/ConsumerRecord",
				systemKey = "fr.mixin.kafka",
				interfaceType=ConsumerRecord.IConsumerRecord.class)
public class ConsumerRecord<K, V> {
	
	/**
	 * Besides the added $fr$ methods, it lists ConsumerRecord's own accessors such as topic,
	 * partition, offset and value, so a caller holding this interface can read the record
	 * directly.
	 */
	public static interface IConsumerRecord<K,V> {
		public Iterable<String> $fr$getHeaderKeys();
		public String $fr$getHeaderValue(String key);
		public void $fr$setParentTraceContext(Object context);
		public Object $fr$getParentTraceContext();
		public void $fr$setParentTransaction(ITransaction trx);
		public ITransaction $fr$getParentTransaction();
		public boolean $fr$hasHeaders();
		public void $fr$addHeader(Object h);
		public Object $fr$getHeaders();
		public void $fr$copyHeaders(IConsumerRecord target);
		public Map<String, List<String>> $fr$getTrackedHeaders();
		public boolean $fr$hasTimeStampType();
		public int serializedValueSize();
		public String topic();
		public int partition();
		public K key();
		public V value();
		public long offset();
		public long timestamp();
	}
	
	private class Proxy$TimestampType {
		public int id; // -1 indicates no timestamp type
	}

	/**
	 * Per-record slot for the parent trace context. It starts as null and is written and read here
	 * only through the setter and getter below.
	 */
	@FieldMixin
	private Object $fr$parentTraceContext;
	
	/**
	 * Parent transaction for this record, null until $fr$setParentTransaction is called.
	 */
	@FieldMixin
	private ITransaction $fr$parentTransaction;
	
	private Proxy$TimestampType timestampType;
	
	@MixinMethod(mappings={
			@Mapping(oldName ="java/mixins/fusionreactor/api/kafka/ConsumerRecord$Proxy$TimestampType",
					 newName ="org/apache/kafka/common/record/TimestampType")
	})
	public boolean $fr$hasTimeStampType() {
		// Compares the type's numeric id against -1, the value the field comment gives for no
		// timestamp type.
		return timestampType.id != -1; 
	}

	
	private interface Proxy$3 {
		public String key();
		public byte[] value();
	}
	
	private interface Proxy$1 extends Iterable<Proxy$3> {
		public Proxy$3 lastHeader(String key);
		public Proxy$1 add(Proxy$3 h);
		public Iterable<Proxy$3> headers(String str);
	}
	
	private class Proxy$2 implements Proxy$1 {
		@Override
		public Proxy$3 lastHeader(String key) {return null;}

		@Override
		public Proxy$1 add(Proxy$3 h) {return null;}

		@Override
		public Iterator<Proxy$3> iterator() {return null;}

		@Override
		public Iterable<Proxy$3> headers(String str) {return null;}

	}
	
	/**
	 * The mixin methods below reach the record's headers only through this call.
	 */
	public Proxy$1 headers() { return null; }
	

	@MixinMethod(mappings= {
			@Mapping(oldName ="java/mixins/fusionreactor/api/kafka/ConsumerRecord$Proxy$1", newName="org/apache/kafka/common/header/Headers"),
			@Mapping(oldName ="java/mixins/fusionreactor/api/kafka/ConsumerRecord$Proxy$2", newName="org/apache/kafka/common/header/internals/RecordHeaders"),
			@Mapping(oldName ="java/mixins/fusionreactor/api/kafka/ConsumerRecord$Proxy$3", newName="org/apache/kafka/common/header/Header")})
	public Iterable<String> $fr$getHeaderKeys() {
		// Collects each header key in iteration order, so a key added twice appears twice. Any
		// throwable, such as a null headers object, yields null instead of an empty list.
		try {
			Proxy$1 headers = headers();
			List<String> keys = new ArrayList<String>();
			for (Proxy$3 h : headers) {
				keys.add(h.key());
			}
			return keys;
		} catch (Throwable t) {
		}
		return null;
	}
	
	@MixinMethod(mappings= {
			@Mapping(oldName ="java/mixins/fusionreactor/api/kafka/ConsumerRecord$Proxy$1", newName="org/apache/kafka/common/header/Headers"),
			@Mapping(oldName ="java/mixins/fusionreactor/api/kafka/ConsumerRecord$Proxy$2", newName="org/apache/kafka/common/header/internals/RecordHeaders"),
			@Mapping(oldName ="java/mixins/fusionreactor/api/kafka/ConsumerRecord$Proxy$3", newName="org/apache/kafka/common/header/Header")})
	public String $fr$getHeaderValue(String key) {
		try {
			Proxy$1 headers = headers();
			// lastHeader picks the most recently added header for the key, so with trace=a added
			// before trace=b this returns b.
			Proxy$3 h = headers.lastHeader(key);
			if (h == null) {
				return null;
			}
			byte[] value = h.value();
			if (value==null) {
				return null;
			}
			// The bytes are decoded as UTF-8. A missing header and a header with a null value both
			// give null, so callers cannot tell the two apart.
			return new String(value, StandardCharsets.UTF_8);
		} catch (Throwable t) {
		}
		return null;
	}
	
	@MixinMethod
	public void $fr$setParentTraceContext(Object context) {
		$fr$parentTraceContext = context;
	}
	
	@MixinMethod
	public Object $fr$getParentTraceContext() {
		return $fr$parentTraceContext;
	}
	
	@MixinMethod
	public void $fr$setParentTransaction(ITransaction trx) {
		$fr$parentTransaction = trx;
	}
	
	@MixinMethod
	public ITransaction $fr$getParentTransaction() {
		return $fr$parentTransaction;
	}
	
	@MixinMethod(mappings= {
			@Mapping(oldName ="java/mixins/fusionreactor/api/kafka/ConsumerRecord$Proxy$1", newName="org/apache/kafka/common/header/Headers"),
			@Mapping(oldName ="java/mixins/fusionreactor/api/kafka/ConsumerRecord$Proxy$2", newName="org/apache/kafka/common/header/internals/RecordHeaders"),
			@Mapping(oldName ="java/mixins/fusionreactor/api/kafka/ConsumerRecord$Proxy$3", newName="org/apache/kafka/common/header/Header")})
	public boolean $fr$hasHeaders() {
		// True when the headers iterator yields at least one entry. Unlike the readers above, a
		// failure here is not caught and reaches the caller.
		return headers().iterator().hasNext();
	}

	@MixinMethod(mappings= {
			@Mapping(oldName ="java/mixins/fusionreactor/api/kafka/ConsumerRecord$Proxy$1", newName="org/apache/kafka/common/header/Headers"),
			@Mapping(oldName ="java/mixins/fusionreactor/api/kafka/ConsumerRecord$Proxy$2", newName="org/apache/kafka/common/header/internals/RecordHeaders"),
			@Mapping(oldName ="java/mixins/fusionreactor/api/kafka/ConsumerRecord$Proxy$3", newName="org/apache/kafka/common/header/Header")})
	public void $fr$addHeader(Object header) {
		// header must be a Kafka Header, or the cast throws ClassCastException.
		headers().add((Proxy$3)header);
	}
	
	@MixinMethod(mappings= {
			@Mapping(oldName ="java/mixins/fusionreactor/api/kafka/ConsumerRecord$Proxy$1", newName="org/apache/kafka/common/header/Headers"),
			@Mapping(oldName ="java/mixins/fusionreactor/api/kafka/ConsumerRecord$Proxy$2", newName="org/apache/kafka/common/header/internals/RecordHeaders"),
			@Mapping(oldName ="java/mixins/fusionreactor/api/kafka/ConsumerRecord$Proxy$3", newName="org/apache/kafka/common/header/Header")})
	public Object $fr$getHeaders() {
		return headers();
	}
	

	@MixinMethod(mappings= {
			@Mapping(oldName ="java/mixins/fusionreactor/api/kafka/ConsumerRecord$Proxy$1", newName="org/apache/kafka/common/header/Headers"),
			@Mapping(oldName ="java/mixins/fusionreactor/api/kafka/ConsumerRecord$Proxy$2", newName="org/apache/kafka/common/header/internals/RecordHeaders"),
			@Mapping(oldName ="java/mixins/fusionreactor/api/kafka/ConsumerRecord$Proxy$3", newName="org/apache/kafka/common/header/Header")})
	public void $fr$copyHeaders(IConsumerRecord target) {
		// Headers are appended to target in iteration order, and target keeps the headers it already
		// had, so repeated keys pile up.
		Proxy$1 headers = headers();
		// Each header object is handed to the target's $fr$addHeader, which casts it back to a
		// Kafka Header. An exception from either record is not caught here.
		for (Proxy$3 header : headers) {
			target.$fr$addHeader(header);
		}
	}


	@MixinMethod(mappings= {
			@Mapping(oldName ="java/mixins/fusionreactor/api/kafka/ConsumerRecord$Proxy$1", newName="org/apache/kafka/common/header/Headers"),
			@Mapping(oldName ="java/mixins/fusionreactor/api/kafka/ConsumerRecord$Proxy$2", newName="org/apache/kafka/common/header/internals/RecordHeaders"),
			@Mapping(oldName ="java/mixins/fusionreactor/api/kafka/ConsumerRecord$Proxy$3", newName="org/apache/kafka/common/header/Header")})
	public Map<String, List<String>> $fr$getTrackedHeaders() {
		// With no keys configured the method returns null instead of an empty map, so callers must
		// handle both a null and an empty result.
		if (KafkaMixinUtils.TRACKED_HEADER_KEYS.isEmpty()) {
			return null;
		}
		Map<String, List<String>> res = new HashMap<String, List<String>>();

		try {
			for (String s : KafkaMixinUtils.TRACKED_HEADER_KEYS) {
				List<String> list = new ArrayList<String>();
				// Headers are fetched again for each tracked key. For tracked keys trace and user,
				// with trace present twice and user absent, the result maps trace to both values
				// in order and leaves user out, since empty lists are dropped.
				Proxy$1 headers = headers();
				for (Proxy$3 h : headers.headers(s)) {
					// A header may carry a null value, which has no text to record.
					if (h.value() != null) {
						list.add(new String(h.value(), StandardCharsets.UTF_8));
					}
				}
				
				if (!list.isEmpty()) {
					res.put(s, list);
				}
			}
		} catch (Throwable t) {}
		// A throwable part way through keeps the entries already added, so the returned map may
		// hold only the keys processed before the failure.
		return res;
	}
	
	
}
