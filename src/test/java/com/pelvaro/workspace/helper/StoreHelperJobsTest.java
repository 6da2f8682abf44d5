package com.pelvaro.workspace.helper;

import static com.pelvaro.authmanagerlite.AmlTestHost.store;
import static com.pelvaro.authmanagerlite.AmlTestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvaro.authmanagerlite.AmlTestHost;
import com.pelvaro.workspace.helper.common.ErrorType;
import com.pelvaro.workspace.helper.common.WorkspaceException;
import com.pelvaro.workspace.helper.model.CtxStoreAuthType;
import com.pelvaro.workspace.helper.model.CtxStoreDiscoveryDocument;
import com.pelvaro.workspace.helper.model.Result;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A store's auth type, account records and discovery document through WHProviderService, started by authmanagerlite as the app starts it, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StoreHelperJobsTest {

    @Before
    public void setUp() throws Exception {
        AmlTestHost.start();
    }

    private static Result<?> authType(String url) throws InterruptedException {
        AtomicReference<Result<?>> result = new AtomicReference<>();
        WHProviderService.authenticationTypeForStoreAsync(url, result::set);
        waitFor(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void authTypeFromInstanceIdHeader() throws Exception {
        assertEquals(new Result.Success<>(CtxStoreAuthType.CIPDSAUTH), authType(store("demo") + "/"));
        assertEquals(new Result.Success<>(CtxStoreAuthType.UNDEFINED), authType(AmlTestHost.server.baseUrl() + "/plain/demo/"));
        // The sync call refuses the main thread, so it runs on a worker as its callers do.
        AtomicReference<Throwable> error = new AtomicReference<>();
        Thread worker = new Thread(() -> {
            try {
                WHProviderService.authenticationTypeForStoreSync("https://127.0.0.1:1/unreachable");
            } catch (RuntimeException e) {
                error.set(e.getCause());
            }
        });
        worker.start();
        worker.join(20_000);
        assertEquals(ErrorType.HEADER_RESPONSE_ERROR, ((WorkspaceException) error.get()).getErrorType());
    }

    @Test
    public void accountRecordsThenDiscoveryDocument() throws Exception {
        AtomicReference<Result<?>> result = new AtomicReference<>();
        WHProviderService.doStoreDiscoveryForStoreURL(store("demo") + "/accounts", result::set);
        waitFor(() -> result.get() != null);
        CtxStoreDiscoveryDocument doc = (CtxStoreDiscoveryDocument) ((Result.Success<?>) result.get()).getData();
        assertEquals(store("demo") + "/auth/requesttoken", doc.getAuthEndpoint());
        assertEquals(store("demo") + "/auth/primary", doc.getListOfServices().get(0).getAddress());

        AtomicReference<Result<?>> failed = new AtomicReference<>();
        WHProviderService.doStoreDiscoveryForStoreURL("https://127.0.0.1:1/accounts", failed::set);
        waitFor(() -> failed.get() != null);
        assertTrue(failed.get() instanceof Result.Failure);
        assertEquals(ErrorType.ACCOUNT_RECORD_NOT_FOUND,
                ((WorkspaceException) ((Result.Failure<?>) failed.get()).getThrowable()).getErrorType());
    }
}
