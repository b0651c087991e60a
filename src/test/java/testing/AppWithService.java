package testing;

import java.util.Map;

import org.junit.After;
import org.junit.Before;

import stubserver.SpeechServiceStub;

/** A DartApp per test, with the service stand-in started in-process and set as the server. */
public abstract class AppWithService {
    protected SpeechServiceStub stub;
    protected DartApp dart;

    @Before
    public void startServiceAndApp() throws Exception {
        stub = new SpeechServiceStub(Map.of("app-1", "secret-1"));
        stub.start(0);
        dart = new DartApp();
        dart.call("engineSetServerAPI", stub.url());
    }

    @After
    public void stopService() {
        stub.shutdown();
    }
}
