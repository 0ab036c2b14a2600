package com.valbevan.fusionreactor.plugin.observability.trace.internal.attributes.datapack;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.attributes.AttributesUtils;

import io.opentelemetry.proto.trace.v1.Span;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects the details of a ColdFusion tag call (CFHTTP, CFMAIL, CFFTP, CFLDAP, CFIMAP, CFPOP) into a
 * single "properties" map attribute. Properties the tag did not record are left out.
 */
public class CFTagRequestAttributes {

	public static void addSpanAttributes(
			final BaseTransaction txn,
			final Span.Builder spanBuilder) {

		Map<String, Object> properties = new LinkedHashMap<>();
		AttributesUtils.addPropertyToMap(properties, "action", txn.getPropertyUnsafe("action"));
		AttributesUtils.addPropertyToMap(properties, "name", txn.getPropertyUnsafe("name"));
		AttributesUtils.addPropertyToMap(properties, "server", AttributesUtils.getTxnPropString(txn, "server"));
		AttributesUtils.addPropertyToMap(properties, "port", txn.getPropertyUnsafe("port"));
		AttributesUtils.addPropertyToMap(properties, "url", AttributesUtils.getTxnPropString(txn, "Url"));
		AttributesUtils.addPropertyToMap(properties, "method", AttributesUtils.getTxnPropString(txn, "method"));
		AttributesUtils.addPropertyToMap(properties, "s", txn.getPropertyUnsafe("StatusCode"));
		AttributesUtils.addPropertyToMap(properties, "timeout", txn.getPropertyUnsafe("timeout"));

		spanBuilder.addAttributes(
				AttributesUtils.createAttribute("properties", properties));
	}
}
