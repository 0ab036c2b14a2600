/*
 * Applies to any class under org/elasticsearch/ that implements IndicesRequest. It gives that
 * class a description built from its indices and a text form of its search source.
 */
package java.mixins.fusionreactor.api.elasticsearch.request;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.util.Arrays;
import java.util.Map;

// org/elasticsearch/action/IndicesRequest

@ClassMatcher(
		implementz = "org/elasticsearch/action/IndicesRequest",
		packageRestraint = "org/elasticsearch/",
		interfaceType = IndicesRequest.IFRIndicesRequest.class, // forces this class to implement the interface even though it is never referenced
		systemKey = "fr.mixin.elasticsearch"
)
public class IndicesRequest implements ElasticRequest {

	public interface IFRIndicesRequest extends ElasticRequest {
		String $fr$getSearchSource();
		Map<String, Object> sourceAsMap();
	}

	/**
	 * Private type that the mapping on $fr$getSearchSource rewrites to SearchSourceBuilder.
	 */
	private interface Proxy$SearchSourceBuilder{}

	@SuppressWarnings("CanBeFinal")
	private Proxy$SearchSourceBuilder source;

	@MixinMethod
	@Override
    public String $fr$description() {
        // One index is returned bare, so logs gives logs. Zero or several indices are bracketed,
        // so a and b give "[a, b]" and none gives "[]".
        String[] indices = indices();
		if (indices.length == 1) {
			return indices[0];
		} else {
			return Arrays.toString(indices);
		}
    }

    /**
     * The mapping retypes the source field to the real SearchSourceBuilder, so toString() runs on
     * the request's own builder.
     */
    @MixinMethod(
            mappings = {
                    @Mapping(
                            oldName = "java/mixins/fusionreactor/api/elasticsearch/request/IndicesRequest$Proxy$SearchSourceBuilder",
                            newName = "org/elasticsearch/search/builder/SearchSourceBuilder"
                    )
            }
    )
    public String $fr$getSearchSource(){
        return source.toString();
    }

	@SuppressWarnings("ConstantConditions")
	public String[] indices(){ return null; }
}
