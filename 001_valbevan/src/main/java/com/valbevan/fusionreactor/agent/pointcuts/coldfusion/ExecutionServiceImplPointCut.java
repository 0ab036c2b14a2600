/*
 * Ties work run by ColdFusion's async ExecutionServiceImpl to the caller's transaction and trace.
 * Before any execute method runs, the advice reads the calling thread's FusionContext through
 * reflection and stores the current transaction on it. When the trace API allows, it also stores
 * the current trace context as the parent. The context is kept in a per-thread slot so that
 * finish, on the same thread, can clear both values and then empty the slot. Every throwable in
 * start or finish is caught and debug-logged, so advice errors do not escape into the instrumented
 * call.
 */
package com.valbevan.fusionreactor.agent.pointcuts.coldfusion;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.lang.reflect.Field;
import java.management.fusionreactor.ITraceAPIWrapper;
import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.ITransactionFactory;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.coldfusion.FusionContextMixin;

public class ExecutionServiceImplPointCut extends AbstractPointCut {
	
	@Override public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
		return "coldfusion/runtime/async/ExecutionServiceImpl".equals(className);
	}
	
	@Override public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
		// Any method named execute matches, whatever its descriptor or access.
		return name.equals("execute");
	}
	
	
	/**
	 * Carries the context from start to finish on the same thread; it stays empty whenever start
	 * returned early.
	 */
	private static final ThreadLocal<FusionContextMixin.$fr$IFusionContextMixin> fcMixinContent = new ThreadLocal<>();
	
	@Override public IAdvice getAdvice(Object[] args) {
		return new AbstractAdvice(args) {
			
			@Override public void start(Object[] args) {
				try {
					super.start(args);
					ITransactionFactory txnFactory = Management.getTransactionFactory();
					
					if (txnFactory == null) {
						return;
					}
					
					ITransaction txn = txnFactory.currentTransaction();
					
					// Without an active transaction there is nothing to hand over, so the context
					// is left untouched.
					if (txn == null) {
						return;
					}
					
					Object[] realArgs = (Object[]) PointCutUtil.getMethodArguments(args);
					
					// Calls made with no arguments are skipped entirely.
					if (realArgs.length > 0) {
						Object target = PointCutUtil.getTarget(args);
						ClassLoader targetClassLoader = target.getClass().getClassLoader();

						// Read the current FusionContext from its static thread-local field
						Class fusionContextClass = Class.forName("coldfusion.filter.FusionContext", false, targetClassLoader);
						// The class is resolved through the target's class loader, so this is the
						// FusionContext the target itself uses; the static field is then read with
						// a null receiver.
						Field current = fusionContextClass.getDeclaredField("current");
						current.setAccessible(true);
						
						ThreadLocal fusionContextThreadLocal = (ThreadLocal)current.get(null);

						FusionContextMixin.$fr$IFusionContextMixin fcMixin = (FusionContextMixin.$fr$IFusionContextMixin)fusionContextThreadLocal.get();
						ExecutionServiceImplPointCut.fcMixinContent.set(fcMixin);
						// The cast assumes the thread's context carries the mixin; a null or
						// different object throws and is handled by the catch below.
						fcMixin.$fr$setTransaction(txn);

						ITraceAPIWrapper tracesAPIWrapper = Management.getTracesAPIWrapper();
						if (tracesAPIWrapper != null && tracesAPIWrapper.shouldPropagateContext(tracesAPIWrapper.getCurrentContext(),
									fcMixin)) {
							fcMixin.$fr$setParentContext(Management.getTracesAPIWrapper().getCurrentContext());
						}						
					}
				} catch (Throwable t) {
					PointCutUtil.debugLogException(t);
				}
			}
			
			@Override public void finish(Object[] args) {
				try {
					super.finish(args);
					
					FusionContextMixin.$fr$IFusionContextMixin fcMixin = ExecutionServiceImplPointCut.fcMixinContent.get();
					if (fcMixin != null) {
						fcMixin.$fr$setTransaction(null);
						fcMixin.$fr$setParentContext(null);
					}
					// Removing the entry keeps a reused thread from seeing this context on a later
					// call.
					ExecutionServiceImplPointCut.fcMixinContent.remove();
				}
				catch (Throwable t) {
					PointCutUtil.debugLogException(t);
				}
			}
		};
	}
}
