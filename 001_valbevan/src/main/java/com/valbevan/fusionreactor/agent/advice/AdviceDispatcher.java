package com.valbevan.fusionreactor.agent.advice;

import com.valbevan.fusionreactor.agent.pointcuts.IPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The agent handler that woven code reaches through {@code Management.getFusionReactorAgent()}. Woven code calls
 * {@code invoke("start", null, array)} on entry, with slot 0 naming the pointcut class; the pointcut makes the
 * advice of this call, which is started, and the returned handler takes the {@code "finish"} or {@code "error"} of
 * the same call (only the first exit counts). Null means no advice. Nothing thrown here or by an advice reaches the
 * application.
 */
public class AdviceDispatcher implements InvocationHandler {
    private final Map<String, IPointCut> pointCuts = new HashMap<String, IPointCut>();

    public AdviceDispatcher(List<? extends IPointCut> pointCuts) {
        for (IPointCut pointCut : pointCuts) {
            this.pointCuts.put(pointCut.getClass().getCanonicalName(), pointCut);
        }
    }

    @Override
    public Object invoke(Object event, Method method, Object[] args) {
        try {
            if (!"start".equals(event) || args == null) {
                return null;
            }
            IPointCut pointCut = pointCuts.get(args[0]);
            if (pointCut == null) {
                return null;
            }
            IAdvice advice = pointCut.getAdvice(args);
            if (advice == null) {
                return null;
            }
            try {
                advice.start(args);
            } catch (Throwable t) {
                PointCutUtil.logException("Error starting the advice of " + args[0] + ".", t);
            }
            return new Exit(advice);
        } catch (Throwable t) {
            PointCutUtil.logException("Error dispatching an advice.", t);
            return null;
        }
    }

    /**
     * The exit handler of one call.
     */
    private static final class Exit implements InvocationHandler {
        private IAdvice advice;

        Exit(IAdvice advice) {
            this.advice = advice;
        }

        @Override
        public Object invoke(Object event, Method method, Object[] args) {
            IAdvice a = advice;
            advice = null;
            if (a == null) {
                return null;
            }
            try {
                if ("error".equals(event)) {
                    a.error(args);
                } else {
                    a.finish(args);
                }
            } catch (Throwable t) {
                PointCutUtil.logException("Error ending an advice.", t);
            }
            return null;
        }
    }
}
