/*
 * Instruments the invokeFunction method of the class named coldfusion/thread/Task and opens a
 * CFTASK tracing transaction for each call. On start it reaches the task's fusion context through
 * mixin interfaces and hands that context's parent context to the tracing start, which ties the
 * new transaction to the trace context CFThreadTagPointCut may have stored there. If a transaction
 * was opened, it is described with the task's user thread name, given the sub flavour run, and
 * linked from the transaction kept on the fusion context. Any throwable is logged at debug level
 * and not rethrown.
 */
package com.valbevan.fusionreactor.agent.pointcuts.coldfusion;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TracingAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.mixins.fusionreactor.api.coldfusion.CFTaskMixin;
import java.mixins.fusionreactor.api.coldfusion.FusionContextMixin;

public class CFTaskInvokeMethodPointCut extends TransactionPointCut
{
	@Override
	public boolean classMatches( String className, ClassReader clsIn, Class<?> aClass, ClassLoader classLoader )
	{
		// Class names arrive in internal form, with slashes rather than dots.
		return "coldfusion/thread/Task".equals( className );
	}

	@Override
	public boolean matches( ClassLoader classLoader, ClassReader classFromName, Class<?> aClass, String className, int access,
			String name, String desc, String signature, String[] exceptions )
	{
		return "invokeFunction".equals( name );
	}

	@Override
	public TracingAdvice getAdvice( Object[] args )
	{
		return new TracingAdvice( args )
		{
			@Override
			public void start( Object[] args )
			{
				try
				{
					Object target = PointCutUtil.getTarget( args );
					// These stay null unless the target and its fusion context implement the mixin
					// interfaces, so each later step checks them before use.
					CFTaskMixin.$fr$ICFTaskMixin mixin = null;
					FusionContextMixin.$fr$IFusionContextMixin fusionContext = null;
					Object parentContext = null;

					if ( target instanceof CFTaskMixin.$fr$ICFTaskMixin )
					{
						mixin = (CFTaskMixin.$fr$ICFTaskMixin) target;
						Object fContext = mixin.$fr$getFusionContext();
						if ( fContext instanceof FusionContextMixin.$fr$IFusionContextMixin )
						{
							fusionContext = (FusionContextMixin.$fr$IFusionContextMixin) fContext;
						}

						if ( fusionContext != null )
						{
							parentContext = fusionContext.$fr$getParentContext();
						}
					}

					// parentContext is null when the target is not a task mixin or has no usable
					// fusion context; start still runs with that null value.
					super.start( args, parentContext );

					BaseTransaction txn = getTransaction();

					// Naming and linking happen only after super.start, because before it there is
					// no transaction to read.
					if ( txn != null )
					{
						if ( mixin != null )
						{
							String name = mixin.$fr$getUserThreadName();

							transaction.setDescription( "Task.invokeFunction(" + name + ")" );

							if ( fusionContext != null )
							{
								//link txn with the link transaction
								BaseTransaction parent = (BaseTransaction) fusionContext.$fr$getTransaction();

								if ( parent != null )
								{
									// The link is added to the stored transaction's parent when it
									// has one, otherwise to the stored transaction itself; for a
									// stored transaction T whose parent is P, P gets the link to
									// txn.
									BaseTransaction realParent = parent.getParent();

									if ( realParent != null )
									{
										realParent._addLink( txn );
									}
									else
									{
										parent._addLink( txn );
									}
								}
							}
						}
						else
						{
							// Without the mixin the thread name cannot be read, so the description
							// carries empty parentheses.
							transaction.setDescription( "Task.invokeFunction()" );
						}

						transaction.setSubFlavour( "run" );
					}

				}
				catch ( Throwable t )
				{
					// The message may be null when the throwable has none.
					PointCutUtil.debugLogException( t.getMessage(), t );
				}
			}

			@Override
			public String getFlavor( Object[] args )
			{
				return "CFTASK";
			}


			@Override
			public boolean canBeARecursiveSubTransaction()
			{
				return false;
			}
		};
	}
}
