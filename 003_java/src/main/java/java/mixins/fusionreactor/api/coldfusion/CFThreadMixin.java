/*
 * Matches coldfusion/tagext/lang/ThreadTag without adding fields or methods. The nested interface
 * declares getters for name, action, timeout, priority and duration, under the same systemKey as
 * CFTaskMixin.
 */
package java.mixins.fusionreactor.api.coldfusion;

import java.mixins.fusionreactor.annotations.ClassMatcher;

@ClassMatcher(value = "coldfusion/tagext/lang/ThreadTag", interfaceType = CFThreadMixin.$fr$ICFThreadMixin.class, systemKey = "fr.mixin.coldfusion.cfthread")
public abstract class CFThreadMixin
{
	
	public interface $fr$ICFThreadMixin {

		public String getName();
		
		public String getAction();
		
		public long getTimeout();
		
		public String getPriority();
		
		public long getDuration();
		
	}
}
