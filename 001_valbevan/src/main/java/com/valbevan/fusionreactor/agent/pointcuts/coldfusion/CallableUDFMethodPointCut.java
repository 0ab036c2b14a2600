/*
 * Instruments call on coldfusion/runtime/async/CallableUDFMethod and records each call as a CFUDF
 * tracing transaction named after the user defined function. start takes the parent trace context
 * off the callable's fusion context, clears it there, passes it to the tracing start, then sets
 * the description, name, data source properties and sub flavour. finish wraps the transaction
 * stored on that same fusion context and links its deepest active child to this call's transaction
 * id. The fusionContext field carries the context from start to finish and is set only when the
 * target implements the callable mixin.
 */
package com.valbevan.fusionreactor.agent.pointcuts.coldfusion;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.agent.advice.TracingAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.coldfusion.CallableUDFMethodMixin;
import java.mixins.fusionreactor.api.coldfusion.FusionContextMixin;

public class CallableUDFMethodPointCut extends TransactionPointCut
{
	@Override
	public boolean classMatches( String className, ClassReader clsIn, Class<?> aClass, ClassLoader classLoader )
	{
		return "coldfusion/runtime/async/CallableUDFMethod".equals( className );
	}

	@Override
	public boolean matches( ClassLoader classLoader, ClassReader classFromName, Class<?> aClass, String className, int access,
			String name, String desc, String signature, String[] exceptions )
	{
		return "call".equals( name );
	}

	@Override
	public TracingAdvice getAdvice( Object[] args )
	{
		return new TracingAdvice( args )
		{
			private FusionContextMixin.$fr$IFusionContextMixin fcContext;

			@Override
			public void start( Object[] args )
			{
				try
				{
					Object callableUDFMethodObject = PointCutUtil.getTarget( args );
					CallableUDFMethodMixin.$fr$ICallableUDFMethodMixin callableUDFMethod = null;
					Object parentContext = null;

					if ( callableUDFMethodObject instanceof CallableUDFMethodMixin.$fr$ICallableUDFMethodMixin )
					{
						callableUDFMethod = (CallableUDFMethodMixin.$fr$ICallableUDFMethodMixin) callableUDFMethodObject;
						fcContext = callableUDFMethod.$fr$getFusionContext();
						// The parent context must be read before the clear below, since afterwards
						// the fusion context returns null for it.
						parentContext = fcContext.$fr$getParentContext();

						// clear the fusion context's parent context so it is not copied
						// into a sub transaction
						fcContext.$fr$setParentContext( null );
					}

					super.start( args, parentContext );

					final BaseTransaction txn = getTransaction();
					if ( txn != null && callableUDFMethod != null )
					{
						Object udfMethod = callableUDFMethod.$fr$getUDFMethod();
						// The function name is read reflectively by calling getName on the UDF
						// object and cast to String.
						String name = (String) Reflection.castCallMethod( "getName", null, udfMethod, null );

						txn.setDescription( "runAsync(" + name + ")" );
						// These internal properties tag the transaction's data source as the
						// ColdFusion framework.
						txn.setInternalProperty( "__txn_ds_type", "framework" );
						txn.setInternalProperty( "__txn_data_source", "ColdFusion" );

						// For a function named loadUser the description becomes runAsync(loadUser)
						// and the transaction name loadUser, sourced from the framework.
						txn.setTransactionName( new TransactionName( name, TransactionName.Source.FRAMEWORK ) );

						txn.setSubFlavour( "runAsync" );
					}
				}
				catch ( Throwable t )
				{
					PointCutUtil.debugLogException( t );
				}
			}

			@Override
			public void finish( Object[] args )
			{
				try
				{
					super.finish( args );

					// fcContext is null when start never saw a callable mixin, and then no link is
					// made.
					if ( fcContext != null )
					{
						// ExecutionServiceImplPointCut leaves an ITransaction here, CFThreadTagPointCut (a cfthread
						// in the function) a BaseTransaction: either is wrapped as an ITransaction.
						ITransaction txn = Management.getTransactionFactory().wrapTransaction( fcContext.$fr$getTransaction() );
						BaseTransaction current = getTransaction();
						// Linking is skipped when this advice has no transaction or the wrap
						// yields null.
						if ( current != null && txn != null )
						{
							// The link goes on the deepest active child of the stored transaction,
							// not on the stored transaction itself, and carries only this
							// transaction's id.
							ITransaction child = txn.getDeepestActiveChild();
							child.link( current.getTransactionId() );
						}
					}
				}
				catch ( Throwable t )
				{
					PointCutUtil.debugLogException( t );
				}
			}

			@Override
			public String getFlavor( Object[] args )
			{
				return "CFUDF";
			}


			@Override
			public boolean canBeARecursiveSubTransaction()
			{
				return false;
			}
		};
	}
}
