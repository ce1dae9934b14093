// Stand-in glue: a surefire RunListener that starts the backend stand-in (StubServers) once per test
// JVM, in the system class loader, before any Robolectric sandbox (and so before Conscrypt) exists.
package backend;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

public class StubServerListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        StubServers.start();
    }

    @Override
    public void testRunFinished(Result result) {
        StubServers.stop();
    }
}
