/*
 * Placeholder types that let mixin code compile and run with no compile-time link to Elasticsearch
 * or the Apache HTTP client. Each nested proxy holds NEW_NAME, the slash-separated internal name
 * of the real type it represents, and that name pairs with a proxy's own internal name in @Mapping
 * entries, as ResponseListener does for Proxy$Response. The abstract classes also declare the
 * accessors that mixin code calls. The interfaces carry only the name.
 */
package java.mixins.fusionreactor.api.elasticsearch;

/**
 * None of these have a compile-time dependency on Elasticsearch. These interfaces and
 * abstract classes stand in for types relevant to Elasticsearch
 */
public interface ElasticsearchProxies {
    /**
     * Internal-name prefix of every nested proxy here, since each nested type is called
     * Proxy$Something. Proxy$Item's internal name is this prefix followed by "Item".
     */
    String ELASTICSEARCH_PROXY_PREFIX = "java/mixins/fusionreactor/api/elasticsearch/ElasticsearchProxies$Proxy$";

    /**
     * Abstract classes declare the methods that mixin code needs to call on the real object. Their
     * signatures have to match the target type for those calls to resolve after the name is
     * mapped.
     */
    abstract class Proxy$Item {
        public static final String NEW_NAME = "org/elasticsearch/action/get/MultiGetRequest$Item";
        public abstract String index();
    }

    abstract class Proxy$IndexRequest {
        public static final String NEW_NAME = "org/elasticsearch/action/index/IndexRequest";
        public abstract String index();
    }

    abstract class Proxy$SearchTemplateRequest {
        public static final String NEW_NAME = "org/elasticsearch/script/mustache/SearchTemplateRequest";
        /**
         * Returns another proxy, so the chain request to getRequest stays within proxy types. It
         * maps to the real SearchRequest through that proxy's NEW_NAME.
         */
        public abstract Proxy$SearchRequest getRequest();
    }

    abstract class Proxy$Node {
        public static final String NEW_NAME = "org/elasticsearch/client/Node";
        /**
         * Node leads into an Apache HTTP client type rather than an Elasticsearch type. This is
         * why the HttpHost proxy points outside the Elasticsearch packages.
         */
        public abstract Proxy$HttpHost getHost();
    }

    abstract class Proxy$HttpHost {
        public static final String NEW_NAME = "org/apache/http/HttpHost";
        public abstract String toHostString();
    }

    interface Proxy$AuthCache {
        String NEW_NAME = "org/apache/http/client/AuthCache";
    }

    interface Proxy$RequestContext {
        String NEW_NAME = "org/elasticsearch/client/RestClient$RequestContext";
    }

    interface Proxy$TaskId {
        String NEW_NAME = "org/elasticsearch/tasks/TaskId";
    }

    interface Proxy$TermVectorsRequest {
        String NEW_NAME = "org/elasticsearch/client/core/TermVectorsRequest";
    }

    interface Proxy$SearchRequest {
        String NEW_NAME = "org/elasticsearch/action/search/SearchRequest";
    }

    interface Proxy$Validatable {
        String NEW_NAME = "org/elasticsearch/client/Validatable";
    }

    interface Proxy$ActionListener<Resp> {
        String NEW_NAME = "org/elasticsearch/action/ActionListener";
    }

    interface Proxy$Response {
        String NEW_NAME = "org/elasticsearch/client/Response";
    }

    interface Proxy$ActionRequest {
        String NEW_NAME = "org/elasticsearch/action/ActionRequest";
    }

    interface Proxy$Cancellable {
        String NEW_NAME = "org/elasticsearch/client/Cancellable";
    }

    interface Proxy$ResponseListener {
        String NEW_NAME = "org/elasticsearch/client/ResponseListener";
    }


    /**
     * Type parameters are kept so that signatures using this proxy keep the same generic shape as
     * the real CheckedFunction.
     */
    interface Proxy$CheckedFunction<T, R, E extends Exception> {
        String NEW_NAME = "org/elasticsearch/common/CheckedFunction";
    }

    interface Proxy$RequestOptions {
        String NEW_NAME = "org/elasticsearch/client/RequestOptions";
    }

    interface Proxy$Request {
        String NEW_NAME = "org/elasticsearch/client/Request";
    }
}
