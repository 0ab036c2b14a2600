/*
 * Turns calls to the Grizzly HTTP container's service method in Jersey into traced web
 * transactions. The advice's start first extracts incoming trace context from argument 0 and then
 * lets the superclass start the transaction. After that it reads the scheme, security flag, URL
 * parts, protocol, HTTP method, client details and headers from the request's internal fields by
 * reflection, and stores them as transaction properties. finish reads the status, content type,
 * content length and commit state from the response in argument 1, and calls super.finish in every
 * case.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.jersey;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.management.fusionreactor.Management;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * A {@link TransactionPointCut} for the method that does the dispatching in the
 * <a href="https://github.com/javaee/grizzly/">Grizzly Java Server</a>
 *
 */
public class GrizzlyContainerServicePointCut extends TransactionPointCut {

    /**
     * The name is compared in internal slash-separated form, so only this exact class is
     * instrumented.
     */
    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        return className.equals("org/glassfish/jersey/grizzly2/httpserver/GrizzlyHttpContainer");
    }

    /**
     * Only the method name is checked and the descriptor is ignored, so every method called
     * service in the matched class is instrumented.
     */
    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc,
                           String signature, String[] exceptions) {
        return name.equals("service");
    }

    /**
     * Each call builds a new advice around the given arguments; finish later reads back the
     * transaction that start created through getTransaction.
     */
    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return new TransactionAdvice(args) {
            @Override
            public void start(Object[] args) {
                // Every reflective read and cast below sits inside this try. The first failure
                // abandons the remaining properties, and the request itself is not affected.
                try {
                    Object request = PointCutUtil.getMethodArgument(args, 0);

                    try {
                        // Extraction runs before super.start, so whatever it extracts is already
                        // in place when the transaction is created. Its failures are swallowed so
                        // the transaction still starts.
                        Management.getTraceInjector().extract(request);
                    } catch (Throwable t) {
                        // ignore
                    }

                    super.start(args);

                    BaseTransaction baseTransaction = this.getTransaction();

                    // If super.start produced no transaction, none of the properties below are
                    // recorded.
                    if (baseTransaction == null) {
                        return;
                    }

                    // The scheme is read before parseRequestUri because the URL is built from it.
                    // A null scheme would become the text "null" through string concatenation.
                    String scheme = (String) Reflection.castGetDeclaredFieldRecursiveByPath("scheme", request);
                    if (scheme != null) {
                        baseTransaction.setPropertyUnsafe("Request/Scheme", scheme);
                    }

                    Boolean securedO = (Boolean) Reflection.castGetDeclaredFieldRecursive("secure", request);
                    if (securedO != null) {
                        baseTransaction.setPropertyUnsafe("Request/Secure", securedO);
                    }

                    parseRequestUri(request, scheme, baseTransaction);

                    // Request/ContextPath
                    Object contextPathRequest = Reflection.castGetDeclaredFieldRecursiveByPath("contextPath/path", request);
                    if (contextPathRequest != null) {
                        baseTransaction.setPropertyUnsafe("Request/ContextPath", contextPathRequest);
                    }

                    // Slash-separated paths walk nested fields, here request, then parsedProtocol,
                    // then protocolString.
                    String protocolString = (String) Reflection.castGetDeclaredFieldRecursiveByPath("request/parsedProtocol/protocolString", request);
                    if (protocolString != null) {
                        baseTransaction.setPropertyUnsafe("Request/Protocol", protocolString);
                    }

                    // The method's byte chunk is turned to text with String.valueOf, and the same
                    // text serves as both the sub-flavour and the Request/Method property.
                    Object method = Reflection.castGetDeclaredFieldRecursiveByPath("request/methodC/byteChunk", request);
                    if (method != null) {
                        baseTransaction.setSubFlavour(String.valueOf(method));
                        baseTransaction.setPropertyUnsafe("Request/Method", String.valueOf(method));
                    }

                    // The client getters below are called on this inner request object, not on the
                    // method argument.
                    Object realRequest = Reflection.castGetDeclaredFieldRecursive("request", request);

                    // ClientAddress
                    Object remoteAddressO = Reflection.castCallMethodRecursive("getRemoteAddress", null, realRequest, null);
                    if (remoteAddressO != null) {
                        baseTransaction.setPropertyUnsafe("ClientAddress", remoteAddressO.toString());
                    }

                    // ClientPort
                    Object remotePortO = Reflection.castCallMethodRecursive("getRemotePort", null, realRequest, null);
                    if (remotePortO != null) {
                        baseTransaction.setPropertyUnsafe("ClientPort", remotePortO);
                    }

                    // ClientHostName
                    Object remoteHostO = Reflection.castCallMethodRecursive("getRemoteHost", null, realRequest, null);
                    // ClientHostName is recorded only when the host text differs from the address
                    // text, so a lookup that just returns the address adds nothing. If the address
                    // is null it is compared as the text "null".
                    if (remoteHostO != null && !remoteHostO.toString().equals(String.valueOf(remoteAddressO))) {
                        baseTransaction.setPropertyUnsafe("ClientHostName", remoteHostO);
                    }

                    // request headers
                    Object[] headers = (Object[]) Reflection.castGetDeclaredFieldRecursiveByPath("request/headers/headers", request);
                    // Entries with a null name or a null value are skipped entirely.
                    if (headers != null && headers.length > 0) {

                        Vector<String> headerNames = new Vector<>();

                        for (Object entry : headers) {
                            Object key = Reflection.castGetDeclaredFieldRecursiveByPath("nameB/byteChunk", entry);
                            Object val = Reflection.castGetDeclaredFieldRecursiveByPath("valueB/byteChunk", entry);

                            if (val != null && key != null) {
                                // A cookie header, matched in any letter case, is also copied into
                                // Request/Cookies.
                                if (String.valueOf(key).equalsIgnoreCase("cookie")) {
                                    baseTransaction.setPropertyUnsafe("Request/Cookies", String.valueOf(val));
                                }
                                // Each header gets its own key, for example a header Accept
                                // becomes "Request/Header/Accept".
                                baseTransaction.setPropertyUnsafe("Request/Header/" + String.valueOf(key), String.valueOf(val));

                                // A name is added once for each entry, so a repeated header
                                // appears more than once in the list.
                                headerNames.add(String.valueOf(key));
                            }
                        }
                        baseTransaction.setPropertyUnsafe("Request/HeaderNames", headerNames);
                    }

                } catch (Exception e) {
                }
            }

            @Override
            public String getFlavor(Object[] args) {
                // Every transaction from this pointcut has the fixed flavor WebRequest, which is
                // also the flavor finish looks up among child transactions.
                return "WebRequest";
            }

            @Override
            public void finish(Object[] args) {
                try {
                    BaseTransaction baseTransaction = this.getTransaction();

                    if (baseTransaction == null) {
                        return;
                    }

                    // The response is argument 1 of service. Its "response" field is read
                    // directly, not recursively, and the getters run on that inner object.
                    Object response = PointCutUtil.getMethodArgument(args, 1);

                    Object realResponse = Reflection.getDeclaredFieldValue("response", response);

                    // getStatus
                    Integer statusCode = (Integer) Reflection.castCallMethodRecursive("getStatus", null, realResponse, null);
                    if (statusCode != null) {
                        baseTransaction.setPropertyUnsafe("StatusCode", statusCode);
                        // The status-code series is added only when there are no child WebRequest
                        // transactions. For example, status 404 with no children adds
                        // "/transit/global/WebTransactions/statuscode/404".
                        List<BaseTransaction> children = baseTransaction.getChildren("WebRequest");
                        if (children.isEmpty()) {
                            baseTransaction.addCustomMetroSeries("/transit/global/WebTransactions/statuscode/" + statusCode);
                        }
                    }

                    Object[] headers = (Object[]) Reflection.castGetDeclaredFieldRecursiveByPath("headers/headers", realResponse);
                    // The loop stops at the first header whose name is exactly "Content-Type".
                    // Unlike the cookie check, this comparison is case-sensitive.
                    for (Object entry : headers) {
                        Object key = Reflection.castGetDeclaredFieldRecursiveByPath("nameB", entry);
                        if (key != null && "Content-Type".equals(String.valueOf(key))) {
                            Object valueB = Reflection.castGetDeclaredFieldRecursiveByPath("valueB", entry);
                            baseTransaction.setPropertyUnsafe("ContentType", String.valueOf(valueB));
                            break;
                        }
                    }

                    Long contentLength = (Long) Reflection.castGetDeclaredFieldRecursive("contentLength", realResponse);
                    if (contentLength != null) {
                        baseTransaction.setPropertyUnsafe("Response/ContentLength", contentLength);
                    }

                    Boolean isCommitted = (Boolean) Reflection.castGetDeclaredFieldRecursive("isCommitted", realResponse);
                    if (isCommitted != null) {
                        baseTransaction.setPropertyUnsafe("Response/Committed", isCommitted);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Because this runs in finally, super.finish runs after a successful read,
                    // after an exception, and after the early return for a missing transaction.
                    super.finish(args);
                }

            }
        };
    }

    private void parseRequestUri(Object request, String schemeStr, BaseTransaction baseTransaction) {
        // the URL is built here from the scheme, the host and the request URI

        // Request/ContextPath
        Object contextPathRequest = Reflection.castGetDeclaredFieldRecursiveByPath("contextPath/path", request);
        if (contextPathRequest != null) {
            baseTransaction.setPropertyUnsafe("Request/ContextPath", contextPathRequest);
        }

        // Request/RequestURI
        Object uri = Reflection.castCallMethodRecursive("getRequestURI", null, request, null);

        String urlString = null;
        Object host = Reflection.castGetDeclaredFieldRecursiveByPath("request/unparsedHostC/byteChunk", request);
        //host and/or uri can be null
        if (host != null && uri != null) {
            urlString = schemeStr + "://" + host + uri;
        } else if (host == null && uri != null) {
            urlString = schemeStr + "://" + "UNKNOWN_HOST" + uri;
        } else if (host != null && uri == null) {
            urlString = schemeStr + "://" + host;
        }

        if (urlString != null) {
            baseTransaction.setPropertyUnsafe("Url", urlString);
            baseTransaction.setPropertyUnsafe("Request/RequestURI", uri);
            baseTransaction.setDescription(urlString);
            baseTransaction.setPropertyUnsafe("Request/RequestURL", urlString);
            // The servlet path is the URI minus the context path's length, and only when the
            // context path is strictly shorter. For example, context "/app" and URI "/app/items"
            // give "/items". The code does not check that the URI starts with the context path.
            if (contextPathRequest != null && uri != null && ((String) contextPathRequest).length() < ((String) uri).length()) {
                baseTransaction.setPropertyUnsafe("Request/ServletPath", ((String) uri).substring(((String) contextPathRequest).length()));
            }
        }

        // QueryString
        Object queryC = Reflection.castGetDeclaredFieldRecursiveByPath("request/queryC/byteChunk", request);
        if (queryC != null) {
            String queryString = String.valueOf(queryC);
            // An empty query returns here, so none of the query properties are set.
            if (queryString.isEmpty()) {
                return;
            }
            baseTransaction.setPropertyUnsafe("QueryString", queryString);
            baseTransaction.setPropertyUnsafe("Request/QueryString", queryString);

            // The raw query text is also parsed into a parameter map by
            // WebApplicationPointCut.convertToMap.
            Map<String, String[]> parameterMap = WebApplicationPointCut.convertToMap(queryString);
            baseTransaction.setPropertyUnsafe("Request/ParameterMap", parameterMap);
        }
    }

    @Override
    public boolean isActive() {
        // This pointcut is always active, with no version or configuration check.
        return true;
    }
}
