/*
 * Instruments doStartTag of coldfusion/tagext/lang/ThreadTag and opens a CFTHREAD transaction for
 * each call. Once the transaction exists it copies the tag's attributes onto it and uses the
 * action as the sub flavour. It then stores the transaction on the tag's fusion context and, when
 * the tracing API says the current context should propagate, stores that context as the parent
 * context; CFTaskInvokeMethodPointCut and CallableUDFMethodPointCut read both values back through
 * the same mixin methods. Failures are logged at debug level and not rethrown.
 */
package com.valbevan.fusionreactor.agent.pointcuts.coldfusion;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.management.fusionreactor.ITraceAPIWrapper;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.coldfusion.CFGenericTagMixin;
import java.mixins.fusionreactor.api.coldfusion.CFThreadMixin;
import java.mixins.fusionreactor.api.coldfusion.FusionContextMixin;

public class CFThreadTagPointCut extends TransactionPointCut
{
	@Override
	public boolean classMatches( String className, ClassReader clsIn, Class<?> aClass, ClassLoader classLoader )
	{
		return "coldfusion/tagext/lang/ThreadTag".equals( className );
	}

	@Override
	public boolean matches( ClassLoader classLoader, ClassReader classFromName, Class<?> aClass, String className, int access,
			String name, String desc, String signature, String[] exceptions )
	{
		return "doStartTag".equals( name );
	}

	@Override
	public TransactionAdvice getAdvice( Object[] args )
	{
		return new TransactionAdvice( args )
		{
			@Override
			public void start( Object[] args )
			{
				try
				{
					// super.start must run first; only then can getTransaction return the
					// transaction that the rest of this method fills in.
					super.start( args );

					BaseTransaction txn = getTransaction();
					if ( txn != null )
					{
						Object mixin = PointCutUtil.getTarget( args );
						// The two instanceof checks are independent, so the target may get
						// attributes recorded, its fusion context updated, both, or neither.
						if ( mixin instanceof CFThreadMixin.$fr$ICFThreadMixin )
						{
							CFThreadMixin.$fr$ICFThreadMixin thread = (CFThreadMixin.$fr$ICFThreadMixin) mixin;

							// Attribute values are stored as the mixin returns them, without null
							// checks.
							transaction.setProperty( "action", thread.getAction() );
							transaction.setProperty( "name", thread.getName() );
							transaction.setProperty( "priority", thread.getPriority() );
							transaction.setProperty( "duration", thread.getDuration() );
							transaction.setProperty( "timeout", thread.getTimeout() );

							transaction.setDescription(
									"<cfthread action='" + thread.getAction() + "' name='" + thread.getName() + "'>" );

							// For a tag with action run and name t1, the sub flavour is run and
							// the description is <cfthread action='run' name='t1'>.
							transaction.setSubFlavour( thread.getAction() );
						}


						if ( mixin instanceof CFGenericTagMixin.$fr$ICFGenericTagMixin )
						{
							CFGenericTagMixin.$fr$ICFGenericTagMixin genericTag = (CFGenericTagMixin.$fr$ICFGenericTagMixin) mixin;
							Object fContext = genericTag.$fr$getFusionContext();
							if ( fContext instanceof FusionContextMixin.$fr$IFusionContextMixin )
							{
								FusionContextMixin.$fr$IFusionContextMixin fusionContext = (FusionContextMixin.$fr$IFusionContextMixin) fContext;

								fusionContext.$fr$setTransaction( txn );

								ITraceAPIWrapper tracesAPIWrapper = Management.getTracesAPIWrapper();
								// A null wrapper skips propagation, leaving the parent context
								// untouched; getCurrentContext is called once for the check and
								// again for the value stored.
								if ( tracesAPIWrapper != null &&
										tracesAPIWrapper.shouldPropagateContext( tracesAPIWrapper.getCurrentContext(),
												fusionContext ) )
								{
									fusionContext.$fr$setParentContext( tracesAPIWrapper.getCurrentContext() );
								}
							}
						}
					}
				}
				catch ( Throwable t )
				{
					PointCutUtil.debugLogException( t.getMessage(), t );
				}
			}

			@Override
			public String getFlavor( Object[] args )
			{
				return "CFTHREAD";
			}

			@Override
			public boolean canBeARecursiveSubTransaction()
			{
				return false;
			}
		};
	}
}
