package com.valbevan.fusionreactor.agent.transformer;

import com.valbevan.apm.transit.Transit;
import com.valbevan.apm.transit.api.ITransactionClosedListener;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.AdviceDispatcher;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.IPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.jersey.GrizzlyContainerServicePointCut;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import org.junit.jupiter.api.Test;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.management.fusionreactor.Management;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PointCutWeavingTest {

    @Test
    void adviceSeesTheInvocationArrayOnEntryAndExit() throws Exception {
        RecordingPointCut pointCut = new RecordingPointCut();
        Class<?> target = weave(pointCut);
        Object instance = newInstance(target);

        assertEquals("a2", call(target, instance, "echo", "a", 2));
        assertEquals(2, pointCut.events.size());
        Object[] start = pointCut.events.get(0);
        assertEquals("start", start[10]);
        assertEquals(RecordingPointCut.class.getCanonicalName(), start[0]);
        assertSame(instance, start[1]);
        assertEquals("echo", start[2]);
        assertEquals("(Ljava/lang/String;I)Ljava/lang/String;", start[3]);
        assertArrayEquals(new Object[]{"a", 2}, (Object[]) start[4]);
        assertArrayEquals(new String[0], (Object[]) start[5]);
        assertSame(target, start[6]);
        assertEquals(0, start[7]);
        assertNull(start[8]);
        assertNull(start[9]);
        Object[] finish = pointCut.events.get(1);
        assertEquals("finish", finish[10]);
        assertEquals(Opcodes.ARETURN, finish[8]);
        assertEquals("a2", finish[9]);

        pointCut.events.clear();
        assertEquals(6, call(target, null, "twice", 3));
        assertNull(pointCut.events.get(0)[1]);
        assertEquals(Opcodes.IRETURN, pointCut.events.get(1)[8]);
        assertNull(pointCut.events.get(1)[9]);
    }

    @Test
    void aThrowEndsTheAdviceWithErrorOnceAndReachesTheCallerUnchanged() throws Exception {
        RecordingPointCut pointCut = new RecordingPointCut();
        Class<?> target = weave(pointCut);
        Object instance = newInstance(target);

        for (String method : new String[]{"fail", "failInCallee"}) {
            pointCut.events.clear();
            InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> call(target, instance, method));
            assertEquals("fail", e.getCause().getMessage());
            assertEquals(2, pointCut.events.size(), method);
            Object[] error = pointCut.events.get(1);
            assertEquals("error", error[10]);
            assertEquals(Opcodes.ATHROW, error[8]);
            assertSame(e.getCause(), error[9]);
        }
    }

    @Test
    void failingAdviceOrMissingAgentNeverReachesTheApplication() throws Exception {
        RecordingPointCut pointCut = new RecordingPointCut();
        Class<?> target = weave(pointCut);
        Object instance = newInstance(target);

        pointCut.throwing = true;
        assertEquals("b1", call(target, instance, "echo", "b", 1));
        assertEquals(2, pointCut.events.size());

        Management.setFusionReactorAgent(null);
        assertEquals("c1", call(target, instance, "echo", "c", 1));
        assertEquals(2, pointCut.events.size());
    }

    @Test
    void grizzlyServiceRunsAsAWebRequestTransaction() throws Exception {
        Transit transit = new Transit();
        List<BaseTransaction> closed = new ArrayList<>();
        transit.addClosedListener((ITransactionClosedListener) closed::add);
        GrizzlyContainerServicePointCut pointCut = new GrizzlyContainerServicePointCut();
        Management.setFusionReactorAgent(new AdviceDispatcher(Arrays.asList(pointCut)));
        Class<?> container = new WeavingLoader("org.glassfish.jersey.grizzly2.httpserver.", pointCut)
                .loadClass("org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpContainer");
        Object instance = container.getConstructor().newInstance();
        Method service = container.getMethod("service", Object.class, Object.class);

        service.invoke(instance, new FakeRequest("ok"), new FakeResponse());
        assertEquals(1, closed.size());
        BaseTransaction txn = closed.get(0);
        assertEquals("WebRequest", txn.getFlavor());
        assertEquals("https", txn.getPropertyUnsafe("Request/Scheme"));
        assertEquals(true, txn.getPropertyUnsafe("Request/Secure"));
        assertEquals(201, txn.getPropertyUnsafe("StatusCode"));
        assertNull(txn.getTrappedThrowable());
        assertNull(transit.getActiveTransaction());

        InvocationTargetException e = assertThrows(InvocationTargetException.class,
                () -> service.invoke(instance, new FakeRequest("boom"), new FakeResponse()));
        assertEquals(2, closed.size());
        assertSame(e.getCause(), closed.get(1).getTrappedThrowable());
    }

    private static Class<?> weave(RecordingPointCut pointCut) throws Exception {
        Management.setFusionReactorAgent(new AdviceDispatcher(Arrays.asList(pointCut)));
        return new WeavingLoader(WeavingTarget.class.getName(), pointCut).loadClass(WeavingTarget.class.getName());
    }

    private static Object newInstance(Class<?> c) throws Exception {
        java.lang.reflect.Constructor<?> constructor = c.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private static Object call(Class<?> c, Object instance, String name, Object... args) throws Exception {
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(instance, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Weaves every method of WeavingTarget; records each event's invocation array with the event name in slot 10.
     */
    static class RecordingPointCut extends AbstractPointCut {
        final List<Object[]> events = new ArrayList<>();
        boolean throwing;

        @Override
        public boolean classMatches(String className, ClassReader cr, Class<?> redefined, ClassLoader loader) {
            return className.endsWith("/WeavingTarget");
        }

        @Override
        public boolean matches(ClassLoader l, ClassReader cr, Class<?> c, String className, int access, String name,
                               String desc, String signature, String[] exceptions) {
            return !name.equals("thrower");
        }

        @Override
        public IAdvice getAdvice(Object[] args) {
            return new IAdvice() {
                public void start(Object[] args) {
                    record("start", args);
                }

                public void finish(Object[] args) {
                    record("finish", args);
                }

                public void error(Object[] args) {
                    record("error", args);
                }
            };
        }

        private void record(String event, Object[] args) {
            Object[] copy = Arrays.copyOf(args, 11);
            copy[10] = event;
            events.add(copy);
            if (throwing) {
                throw new IllegalStateException("advice failure");
            }
        }
    }

    static class FakeRequest {
        final String scheme = "https";
        final boolean secure = true;
        final String name;

        FakeRequest(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    static class FakeResponse {
        final Inner response = new Inner();

        static class Inner {
            final Headers headers = new Headers();

            int getStatus() {
                return 201;
            }
        }

        static class Headers {
            final Object[] headers = new Object[0];
        }
    }
}

class WeavingTarget {
    String echo(String s, int n) {
        return s + n;
    }

    static int twice(int n) {
        return 2 * n;
    }

    void fail() {
        throw new IllegalStateException("fail");
    }

    void failInCallee() {
        thrower();
    }

    static void thrower() {
        throw new IllegalStateException("fail");
    }
}
