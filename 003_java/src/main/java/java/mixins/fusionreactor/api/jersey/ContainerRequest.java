/*
 * Adds two methods to the Jersey ContainerRequest that describe the matched route: the route
 * template string and the path parameters, each given as a single string. Both start from
 * getUriInfo and return null unless the result is an instance of Proxy$1, which the mappings turn
 * into Jersey's ExtendedUriInfo. $fr$getTemplatedRoute joins the normalised base path with each
 * matched template. $fr$normalisePath gives every segment one leading slash and no trailing slash,
 * so the parts join without doubled or missing separators.
 */
package java.mixins.fusionreactor.api.jersey;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@ClassMatcher(
	value = "org/glassfish/jersey/server/ContainerRequest",
	interfaceType = ContainerRequest.$fr$IContainerRequest.class	
)
public class ContainerRequest {
	
	public interface $fr$IContainerRequest {
		public String $fr$getTemplatedRoute();
		public Map<String, String> $fr$getTemplatePathParams();
	}

	public interface Proxy$4 {}
	
	public URI getBaseUri(){
		return null;
	}
	
	public Proxy$4 getUriInfo(){
		return null;
	}
	
	@MixinMethod
	public String $fr$normalisePath(String path){
		if(path == null || "/".equals(path)){
			path = "";
		}else{
			if(!path.startsWith("/")){
				path = "/" + path;
			}
		}
		
		if(path.endsWith("/")){
			path = path.substring(0, path.length() - 1);
		}
		
		return path;
	}
	
	public interface Proxy$3 extends Map<String, List<String>>{}
	public class Proxy$2 {
		public String getTemplate(){
			return null;
		}
	}
	public interface Proxy$1 {
		public List<Proxy$2> getMatchedTemplates();
		public Proxy$3 getPathParameters();
	}

	@MixinMethod(
			mappings = {
					@Mapping(oldName = "java/mixins/fusionreactor/api/jersey/ContainerRequest$Proxy$1", newName = "org/glassfish/jersey/server/ExtendedUriInfo"), 
					@Mapping(oldName = "java/mixins/fusionreactor/api/jersey/ContainerRequest$Proxy$4", newName = "javax/ws/rs/core/UriInfo"),
					@Mapping(oldName = "java/mixins/fusionreactor/api/jersey/ContainerRequest$Proxy$2", newName = "org/glassfish/jersey/uri/PathTemplate")
			})
	public String $fr$getTemplatedRoute(){
		Proxy$4 uriInfo = getUriInfo();
		if(uriInfo != null){
			if(Proxy$1.class.isInstance(uriInfo)){
				Proxy$1 eui = (Proxy$1)uriInfo;
				
				List<Proxy$2> pts = eui.getMatchedTemplates();
				// An empty or null template list gives null rather than the base path alone.
				if(pts == null || pts.isEmpty()){
					return null;
				}else{
					StringBuilder route = new StringBuilder();
					
					URI baseUri = this.getBaseUri();
					if(baseUri != null){
						route.append($fr$normalisePath(baseUri.getPath()));
					}
					
					// Templates are read from last to first. With base path /app and templates
					// [/{id}, /users], the route is /app/users/{id}.
					for(int i=pts.size() -1; i >= 0; i--){
						Proxy$2 pt = pts.get(i);
						route.append($fr$normalisePath(pt.getTemplate()));
					}
					
					return route.toString();
				}
			}else{
				return null;
			}
		}else{
			return null;
		}		
	}
	
	@MixinMethod(
			mappings = {
					@Mapping(oldName = "java/mixins/fusionreactor/api/jersey/ContainerRequest$Proxy$1", newName = "org/glassfish/jersey/server/ExtendedUriInfo"), 
					@Mapping(oldName = "java/mixins/fusionreactor/api/jersey/ContainerRequest$Proxy$4", newName = "javax/ws/rs/core/UriInfo"),
					@Mapping(oldName = "java/mixins/fusionreactor/api/jersey/ContainerRequest$Proxy$3", newName = "javax/ws/rs/core/MultivaluedMap")
			})
	public Map<String, String> $fr$getTemplatePathParams() {
		Proxy$4 uriInfo = getUriInfo();
		if(uriInfo != null){
			if(Proxy$1.class.isInstance(uriInfo)){
				Proxy$1 eui = (Proxy$1)uriInfo;
				Proxy$3 params = eui.getPathParameters();
				// A null or empty parameter map gives null, not an empty map.
				if(params != null && !params.isEmpty()){
					Map<String, String> templateVariablesKeyValueMap = new HashMap<String, String>();
					
					Set<Map.Entry<String, List<String>>> entries = params.entrySet();
					for(Map.Entry<String, List<String>> entry : entries){
						String key     = entry.getKey();
						List<String> values = entry.getValue();
						
						// Entries with a null or empty key, or with no values, are dropped. The
						// values of each kept key are joined with a comma and a space, so id with
						// [1, 2] becomes "1, 2".
						if(key != null && !key.isEmpty() && values != null && !values.isEmpty()){
							StringBuilder sb = new StringBuilder();
							for(int i=0; i < values.size(); i++){
								if(i > 0){
									sb.append(", ");
								}
								sb.append(values.get(i));
							}
							// A key whose only value is the empty string leaves the builder empty,
							// so that key is skipped.
							if(sb.length() > 0){
								templateVariablesKeyValueMap.put(key, sb.toString());
							}
						}
					}
	
					return templateVariablesKeyValueMap;
				}else{
					return null;
				}				
			}else{
				return null;
			}
		}else{
			return null;
		}
	}
}
