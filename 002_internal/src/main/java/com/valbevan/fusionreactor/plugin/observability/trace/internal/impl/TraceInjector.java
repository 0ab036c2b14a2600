/*
 * Moves OpenTelemetry context into and out of instrumented carriers such as HTTP requests and
 * messaging records, using the SDK's text map propagator. The getter or setter is chosen from the
 * carrier's type. Injection writes a context into outgoing carriers. Extraction reads a context
 * from incoming carriers and hands it to one of two listeners supplied at construction: extract
 * uses one and extractLink the other. A static setting, written by the constructor or by
 * updateMessagingPropagation, decides how messaging extraction behaves and also sets a Kafka
 * receive-span flag.
 */
package com.valbevan.fusionreactor.plugin.observability.trace.internal.impl;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.propagation.Grizzly;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.propagation.HttpClient;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.propagation.Jms;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.propagation.Kafka;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.propagation.Micronaut;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.propagation.OkHttp;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.propagation.RabbitMQ;
import com.valbevan.fusionreactor.plugin.observability.trace.internal.propagation.ServletRequest;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.propagation.TextMapGetter;
import io.opentelemetry.context.propagation.TextMapSetter;
import io.opentelemetry.sdk.OpenTelemetrySdk;

import java.management.fusionreactor.ITraceInjector;
import java.mixins.fusionreactor.api.grizzly.Request;
import java.mixins.fusionreactor.api.httpclient.HttpMessage;
import java.mixins.fusionreactor.api.httpclient.old.HttpMethod;
import java.mixins.fusionreactor.api.jms.IFRJmsMessage;
import java.mixins.fusionreactor.api.kafka.ConsumerRecord;
import java.mixins.fusionreactor.api.kafka.KafkaMixinUtils;
import java.mixins.fusionreactor.api.kafka.ProducerRecord;
import java.mixins.fusionreactor.api.micronaut.MicronautHttpRequest;
import java.mixins.fusionreactor.api.okhttp.OkHttpRequestBuilder;
import java.util.Map;
import java.util.function.Consumer;

import org.osgi.service.log.LogService;

public class TraceInjector implements ITraceInjector {
    private final OpenTelemetrySdk sdk;
    private final Consumer<Context> extractEventListener;
    private final Consumer<Context> extractLinkEventListener;

    /**
     * Static, so the most recent constructor call or update applies to every instance.
     */
    private static SpanRelation messagingSpanRelationship;

    private enum SpanRelation {
        PARENT, LINK, NONE;

        /**
         * Matching ignores case and the value must be non-null; any value other than link or none,
         * such as "parent" or a typo, gives PARENT. As a side effect, the Kafka receive-span flag
         * is set to true for LINK and NONE and to false for PARENT.
         */
        public static SpanRelation parseSpanRelation(String spanRelation){
            switch (spanRelation.toLowerCase()){
                case "link":
                    KafkaMixinUtils.RECEIVE_SPAN_ENABLED = true;
                    return LINK;
                case "none":
                    KafkaMixinUtils.RECEIVE_SPAN_ENABLED = true;
                    return NONE;
                default:
                    KafkaMixinUtils.RECEIVE_SPAN_ENABLED = false;
                    return PARENT;
            }
        }
    }

    public TraceInjector(OpenTelemetrySdk sdk, IConfiguration config, Consumer<Context> extractEventListener, Consumer<Context> extractLinkEventListener) {
        this.sdk = sdk;
        this.extractEventListener = extractEventListener;
        this.extractLinkEventListener = extractLinkEventListener;

        // Falls back to "none" when the key is unset, which also turns the Kafka receive-span flag
        // on.
        messagingSpanRelationship = SpanRelation.parseSpanRelation(config.getStringValueOrDefault("observability.trace.propagation.messaging.type", "none"));
    }

    public static void updateMessagingPropagation(String messagingPropagationType, LogService logService){
        messagingSpanRelationship = SpanRelation.parseSpanRelation(messagingPropagationType);
        if (logService != null){
            logService.log(LogService.LOG_INFO, "Updated message span propagation to " + messagingPropagationType);
        }
    }

    public void injectCurrentContext(Object carrier) {
        inject(carrier, Context.current());
    }

    public void injectSpecificContext(Object carrier, Object span) {
        if(span instanceof Span) {
            // The span is attached to the current context so other current entries travel with it;
            // a value that is not a Span injects nothing.
            inject(carrier, Context.current().with((Span) span));
        }
    }

    public void inject(Object carrier, Context context) {
        // The first matching branch wins: an HTTP message is used only when $fr$canPropagateTrace
        // allows it, any Map is written with the RabbitMQ setter, and an unmatched carrier is left
        // untouched.
        if(carrier instanceof HttpMessage.IFRHttpMessage && ((HttpMessage.IFRHttpMessage) carrier).$fr$canPropagateTrace()) {
            injectEvent((HttpMessage.IFRHttpMessage) carrier, HttpClient.SETTER, context);
        } else if(carrier instanceof HttpMethod.IFRHttpMethod) {
            injectEvent((HttpMethod.IFRHttpMethod) carrier, HttpClient.HTTP_CLIENT_3_SETTER, context);
        } else if(carrier instanceof OkHttpRequestBuilder.IFROkHttpRequestBuilder) {
            injectEvent((OkHttpRequestBuilder.IFROkHttpRequestBuilder) carrier, OkHttp.SETTER, context);
        } else if(carrier instanceof Map) {
            injectEvent((Map) carrier, RabbitMQ.SETTER, context);
        } else if(carrier instanceof ProducerRecord.IProducerRecord) {
            injectEvent((ProducerRecord.IProducerRecord) carrier, Kafka.SETTER, context);
        } else if(carrier instanceof IFRJmsMessage) {
            injectEvent(((IFRJmsMessage) carrier), Jms.SETTER, context);
        }
    }

    public void extract(Object carrier) {
        extractEvent(carrier, extractEventListener);
    }

    public void extractLink(Object carrier) {
        extractEvent(carrier, extractLinkEventListener);
    }

    public void extractMessagingContext(Object carrier){
        // PARENT feeds the extract listener, LINK the link listener, and NONE extracts nothing.
        switch (messagingSpanRelationship){
            case PARENT:
                extract(carrier);
                break;
            case LINK:
                extractLink(carrier);
            case NONE:
                break;
        }
    }

    public boolean messagingPropagationEnabled(){
        // True for both PARENT and LINK.
        return messagingSpanRelationship != SpanRelation.NONE;
    }

    private void extractEvent(Object carrier, Consumer<Context> eventListener){
        if(carrier == null)
            return;

        // A ready-made Context goes straight to the listener, bypassing both the extracted-scope
        // check and the propagator.
        if(carrier instanceof Context){
            eventListener.accept((Context) carrier);
            return;
        }

        // Skip extraction if the active master transaction already holds an extracted scope
		ITransit transit = AgentImplementationHook.getTransit();
		// With no transit available the check is skipped and extraction proceeds.
		if(transit != null){
			BaseTransaction activeMasterTransaction = transit.getActiveMasterTransaction();
			if (activeMasterTransaction != null && activeMasterTransaction.getInternalProperty("__extracted_scope") != null){
				return;
			}
		}

        if(carrier instanceof MicronautHttpRequest.IFRMicronautHttpRequest) {
            extractEvent(((MicronautHttpRequest.IFRMicronautHttpRequest) carrier), Micronaut.GETTER, eventListener);
            return;
        } else if(carrier instanceof Request.IRequest) {
            extractEvent(((Request.IRequest) carrier), Grizzly.GETTER, eventListener);
            return;
        } else if("com.valbevan.fusionreactor.j2ee.filter.surrogate.FusionReactorServletRequestProxy".equals(carrier.getClass().getName())) {
            extractEvent(carrier, ServletRequest.GETTER, eventListener);
            return;
		} else if(carrier instanceof Map) {
			// Any Map is read with the RabbitMQ getter; a carrier matching none of the branches
			// never reaches the listener.
			extractEvent((Map) carrier, RabbitMQ.GETTER, eventListener);
		} else if(carrier instanceof ConsumerRecord.IConsumerRecord) {
			extractEvent(((ConsumerRecord.IConsumerRecord) carrier), Kafka.GETTER, eventListener);
		} else if(carrier instanceof IFRJmsMessage) {
            extractEvent(((IFRJmsMessage) carrier), Jms.GETTER, eventListener);
		}
    }

    private <C> void injectEvent(C carrier, TextMapSetter<C> setter, Context context) {
        // Uses whichever propagators the SDK was built with; the setter writes each propagated
        // field into the carrier.
        sdk.getPropagators().getTextMapPropagator().inject(context, carrier, setter);
    }

    private <C> void extractEvent(C carrier, TextMapGetter<C> getter, Consumer<Context> eventListener) {
        // Extraction is relative to Context.current(), so the listener receives the current
        // context's entries plus whatever the carrier held.
        eventListener.accept(sdk.getPropagators().getTextMapPropagator().extract(Context.current(), carrier, getter));
    }
}
