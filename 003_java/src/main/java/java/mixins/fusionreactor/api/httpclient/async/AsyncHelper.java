/*
 * Holds a per-thread flag, false by default, that tells `generateRequest` whether to start a new
 * async transaction.
 */
package java.mixins.fusionreactor.api.httpclient.async;

public class AsyncHelper
{
	public static final ThreadLocal<Boolean> CREATE_ASYNC_TRANSACTION = new ThreadLocal<Boolean>() {

		@Override
		protected Boolean initialValue() {
			return Boolean.FALSE;
		}
	};
}
