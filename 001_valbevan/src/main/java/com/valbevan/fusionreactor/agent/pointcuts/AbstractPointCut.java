/*
 * Supplies the shared base that concrete pointcuts extend, so a subclass only has to implement
 * classMatches and matches, and can override any of these defaults on its own.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

/**
 * Defaults for a pointcut: active, woven with the default around adapter, no advice.
 */
public abstract class AbstractPointCut implements IPointCut {

    @Override
    public String getPointCutName() {
        // Uses the runtime class, so each subclass reports its own name rather than
        // AbstractPointCut's.
        return getClass().getName();
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public Object getAdapter(ClassNode cn, MethodVisitor methodVisitor, String className, int access, String name,
                             String desc) {
        // Null makes PointCutTransformer wrap the method in AgentAroundAdviceAdapter.
        return null;
    }

    @Override
    public IAdvice getAdvice(Object[] args) {
        return null;
    }
}
