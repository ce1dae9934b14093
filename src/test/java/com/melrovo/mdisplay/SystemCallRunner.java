/*
 * Runs tests with MainActivity and ApkReceiver loaded as instrumented classes, so that their calls
 * to System.exit and Runtime.exec go to the two recorders instead. Each recorder routes the
 * intercepted call to a static method of the same name here, which stores the exit status or the
 * joined command in a static field for tests to read. The fields are shared across tests, so a
 * test that checks them must reset them first.
 */
package com.melrovo.mdisplay;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.util.Function;

/**
 * Runs MainActivity and ApkReceiver instrumented, with their System.exit and Runtime.exec calls
 * recorded instead of made, so a test neither ends the JVM nor runs a command on the machine.
 */
public class SystemCallRunner extends RobolectricTestRunner {

    /** The status of the last System.exit call, and the last command given to Runtime.exec. */
    static Integer exitStatus;
    /**
     * Arguments joined with single spaces, so a one-element array gives the word itself.
     */
    static String command;

    public SystemCallRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Collection<Interceptor> findInterceptors() {
        // The recorders are added to Robolectric's own interceptors, not used instead of them.
        List<Interceptor> all = new ArrayList<>(super.findInterceptors());
        all.add(new ExitRecorder());
        all.add(new ExecRecorder());
        return all;
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Interception applies only to calls made from instrumented classes, which is why both app
        // classes are listed here.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .addInstrumentedClass("com.melrovo.mdisplay.activity.MainActivity")
                .addInstrumentedClass("com.melrovo.mdisplay.activity.ApkReceiver").build();
    }

    public static void exit(int status) {
        exitStatus = status;
    }

    public static Process exec(Runtime runtime, String[] args) {
        command = String.join(" ", args);
        // No process is started, so callers get null in place of a Process.
        return null;
    }

    public static class ExitRecorder extends Recorder {
        public ExitRecorder() {
            super(System.class, "exit");
        }
    }

    public static class ExecRecorder extends Recorder {
        public ExecRecorder() {
            super(Runtime.class, "exec");
        }
    }

    /**
     * Intercepts every call to the named method of the owner class, whatever the call's arguments.
     */
    abstract static class Recorder extends Interceptor {
        Recorder(Class<?> owner, String name) {
            super(new MethodRef(owner, name));
        }

        @Override
        public Function<Object, Object> handle(MethodSignature signature) {
            return (theClass, self, params) -> {
                // A call with no receiver is the static System.exit; any call made on an instance
                // is Runtime.exec.
                if (self == null) {
                    exit((Integer) params[0]);
                } else {
                    exec((Runtime) self, (String[]) params[0]);
                }
                return null;
            };
        }

        @Override
        public MethodHandle getMethodHandle(String name, MethodType type) throws NoSuchMethodException, IllegalAccessException {
            // The handle is looked up by the intercepted method's name and type, so the static
            // methods here must be named exit and exec and take matching parameters; exec takes
            // the Runtime receiver as its first argument.
            return MethodHandles.lookup().findStatic(SystemCallRunner.class, name, type);
        }
    }
}
