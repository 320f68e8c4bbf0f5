package net.meltetro;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Robolectric with the stub servers (package net.meltetro.stubs) kept outside its sandboxes:
 * one copy of the servers and their state serves every test class in the JVM. Each test starts
 * the app as a new process would: the app's singletons from an earlier test are gone before the
 * application is created.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("net.meltetro.stubs.")
                .build();
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Class<?> xmpp = sandbox.bootstrappedClass(net.meltetro.util.MyXMPP.class);
        Object connection = staticField(xmpp, "connection").get(null);
        if (connection != null) {
            connection.getClass().getMethod("disconnect").invoke(connection);
        }
        for (String name : new String[]{"connection", "instance"}) {
            staticField(xmpp, name).set(null, null);
        }
        staticField(xmpp, "connected").set(null, false);
        for (Class<?> singleton : new Class<?>[]{net.meltetro.util.DatabaseHelper.class,
                net.meltetro.util.DatabaseManager.class, net.meltetro.util.NetworkConnection.class}) {
            staticField(sandbox.bootstrappedClass(singleton), "instance").set(null, null);
        }
        // the support library's LocalBroadcastManager, with the receivers of earlier tests' screens
        staticField(sandbox.bootstrappedClass(android.support.v4.content.LocalBroadcastManager.class), "mInstance").set(null, null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    private static Field staticField(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
