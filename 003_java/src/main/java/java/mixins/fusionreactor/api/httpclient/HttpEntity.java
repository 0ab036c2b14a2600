/*
 * Interposes on HttpEntity implementations inside org/apache/http/ so that a body can be
 * substituted and written bodies reported. $fr$wrapContent stores a replacement stream, a content
 * type, a transaction and a request/response flag. getContent then returns that stream ahead of
 * the entity's own. writeTo buffers the body, forwards it, and hands the bytes to the JSON tracker
 * as input or output. $fr$init must run first to create the per-thread transaction holder; until
 * then no tracking happens.
 */
package java.mixins.fusionreactor.api.httpclient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.management.fusionreactor.IJsonDataTracker;
import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MethodReplacer;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.mixins.fusionreactor.api.MixinUtils;

/**
 * Interposes org.apache.http.HttpEntity
 */
@ClassMatcher(
		implementz = "org/apache/http/HttpEntity",
		packageRestraint = "org/apache/http/",
		interfaceType = HttpEntity.IFRHttpEntity.class,
		systemKey = "fr.mixin.httpclient"
)
public abstract class HttpEntity {

	public Proxy$Header getContentType() {
		return null;
	}

	public InputStream $fr$getContent() {
		return null;
	}

	public void $fr$writeTo(OutputStream outputStream) throws IOException {
	}

	@FieldMixin
	public InputStream $fr$inputStream;

	@MixinMethod
	public InputStream $fr$getInputStream() {
		return $fr$inputStream;
	}

	/**
	 * Per-thread holder, so the transaction stored by $fr$wrapContent is seen only by a writeTo on
	 * the same thread; it is null until $fr$init runs.
	 */
	@FieldMixin
	public ThreadLocal<ITransaction> $fr$transaction;

	@FieldMixin
	public boolean $fr$request;

	@FieldMixin
	public String $fr$contentType;

	@MixinMethod(mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/HttpEntity$Proxy$Header",
			newName = "org/apache/http/Header")})
	public String $fr$getContentType() {
		// The entity's own Content-Type header wins; the type given to $fr$wrapContent is used
		// only when that header is null.
		Proxy$Header header = getContentType();
		if (header != null) {
			return header.getValue();
		}
		return $fr$contentType;
	}

	@MixinMethod
	public void $fr$wrapContent(InputStream inputStream, String contentType, ITransaction transaction, boolean request) {
		$fr$inputStream = inputStream;
		$fr$contentType = contentType;
		// Before $fr$init the holder is null, so the transaction is dropped while the stream, type
		// and flag are still stored.
		if ($fr$transaction != null)
			$fr$transaction.set(transaction);
		$fr$request = request;
	}

	@MethodReplacer
	public InputStream getContent() {
		try {
			InputStream inputStream = $fr$getInputStream();
			if (inputStream != null) return inputStream;
		} catch (Throwable ignored) {
		}
		return $fr$getContent();
	}

	@MethodReplacer
	public void writeTo(OutputStream os) throws IOException {
		// The whole body is buffered in memory so the same bytes can be written out and also
		// tracked. The write to os happens before any tracking, so a tracking failure, which is
		// only logged, cannot stop it.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		$fr$writeTo(bos);
		bos.writeTo(os);
		try {
			String contentType = $fr$getContentType();
			IJsonDataTracker jsonDataTracker = Management.getJsonDataTracker();
			if (jsonDataTracker != null && $fr$transaction != null) {
				if ($fr$request) {
					jsonDataTracker.trackJsonInput(bos.toByteArray(), contentType, $fr$transaction.get());
				} else {
					jsonDataTracker.trackJsonOutput(bos.toByteArray(), contentType, $fr$transaction.get());
				}
				// Removing the value means a later writeTo on this thread tracks with null unless
				// $fr$wrapContent sets a transaction again.
				$fr$transaction.remove();
			}
		} catch (Throwable t) {
			MixinUtils.debugLogError("Error tracking JSON data via writeTo", t);
		}
	}

	@MixinMethod
	public void $fr$init() {
		$fr$transaction = new ThreadLocal<ITransaction>();
	}

	//
	// Interfaces of associated mixin classes
	//
	public interface IFRHttpEntity {

		InputStream getContent();

		String $fr$getContentType();

		void $fr$wrapContent(InputStream inputStream, String contentType, ITransaction transaction, boolean request);

		void $fr$init();
	}

	public interface Proxy$Header {
		String getValue();
	}
}
