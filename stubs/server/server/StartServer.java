package server;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/** Starts the replacement server before the first test (a Surefire listener, see pom.xml). */
public class StartServer extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        Server.startIsolated();
    }
}
