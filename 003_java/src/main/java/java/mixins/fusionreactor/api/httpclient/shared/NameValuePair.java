/*
 * Declares name and value accessors, with a class-matching annotation that names the Apache
 * HttpClient NameValuePair, Cookie and Header types under one system key.
 */
package java.mixins.fusionreactor.api.httpclient.shared;

import java.mixins.fusionreactor.annotations.ClassMatcher;

@ClassMatcher(
	value = "org/apache/commons/httpclient/NameValuePair",
	packageRestraint = { 
		"org/apache/http/",
		"org/apache/commons/httpclient/"
	},
	implementz = {
		"org/apache/http/cookie/Cookie",
		"org/apache/http/Header"
	},
	systemKey = "fr.mixin.httpclient"
)
public interface NameValuePair {

	public String getName();
	
	public String getValue();
	
}
