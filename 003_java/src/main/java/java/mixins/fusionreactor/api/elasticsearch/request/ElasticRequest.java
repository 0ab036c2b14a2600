package java.mixins.fusionreactor.api.elasticsearch.request;

/**
 * Contract the request mixins use to expose a short description.
 */
public interface ElasticRequest {
	String $fr$description();
}
