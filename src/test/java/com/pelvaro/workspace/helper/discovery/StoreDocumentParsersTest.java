package com.pelvaro.workspace.helper.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvaro.authmanagerlite.AmlTestHost;
import com.pelvaro.workspace.helper.model.CtxStoreDiscoveryDocument;
import com.pelvaro.workspace.helper.model.DiscoveryService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The store helper's parsers on good and malformed account records and discovery documents. */
@RunWith(RobolectricTestRunner.class)
public class StoreDocumentParsersTest {
    private static final String ACCOUNTS = "<accounts><account><name>%s</name><metadata><Service type=\"Store\">"
            + "<SRID>id1</SRID><Name>Main</Name><Address>https://s/discovery</Address>"
            + "<property name=\"storeGuid\" value=\"g1\"/><property name=\"customerId\" value=\"c1\"/>"
            + "</Service></metadata></account></accounts>";

    @Before
    public void setUp() throws Exception {
        AmlTestHost.start();
    }

    @Test
    public void accountRecords() {
        DiscoveryService store = new AccountRecordsParser(String.format(ACCOUNTS, "Store")).parse();
        assertTrue(store.isValid());
        assertEquals("https://s/discovery", store.getUrl());
        assertEquals("g1", store.getStoreGuid());
        assertEquals("c1", store.getCustomerId());

        // An account that is not a store, a missing property and a broken document give no usable store.
        assertFalse(new AccountRecordsParser(String.format(ACCOUNTS, "Gateway")).parse().isValid());
        assertFalse(new AccountRecordsParser(String.format(ACCOUNTS, "Store").replace("<property name=\"customerId\" value=\"c1\"/>", "")).parse().isValid());
        assertFalse(new AccountRecordsParser("<accounts><account><name>Store</name><metadata><Service type=").parse().isValid());
    }

    @Test
    public void accountRecordsWithUnnamedProperty() {
        DiscoveryService store = new AccountRecordsParser(String.format(ACCOUNTS, "Store")
                .replace("<property name=\"storeGuid\"", "<property value=\"x\"/><property name=\"storeGuid\"")).parse();
        assertTrue(store.isValid());
        assertEquals("g1", store.getStoreGuid());
    }

    @Test
    public void discoveryDocument() {
        CtxStoreDiscoveryDocument doc = new DiscoveryDocumentParser("<discovery><End-point>https://s/e</End-point>"
                + "<AuthEnd-point>https://s/a</AuthEnd-point><Service type=\"Auth\"><SRID>1</SRID><Name>Auth</Name>"
                + "<Address>https://s/auth</Address></Service></discovery>").parse();
        assertTrue(doc.isValid());
        assertEquals("https://s/a", doc.getAuthEndpoint());
        assertEquals("Auth", doc.getListOfServices().get(0).getStoreType());
        assertEquals("https://s/auth", doc.getListOfServices().get(0).getAddress());

        assertFalse(new DiscoveryDocumentParser("<discovery><End-point>https://s/e</End-point></discovery>").parse().isValid());
        assertFalse(new DiscoveryDocumentParser("<discovery><End-point>https://s/e</End").parse().isValid());
    }

    @Test
    public void discoveryDocumentWithUntypedService() {
        CtxStoreDiscoveryDocument doc = new DiscoveryDocumentParser("<discovery><End-point>https://s/e</End-point>"
                + "<AuthEnd-point>https://s/a</AuthEnd-point><Service><SRID>1</SRID><Name>Other</Name>"
                + "<Address>https://s/other</Address></Service></discovery>").parse();
        assertEquals("https://s/a", doc.getAuthEndpoint());
        assertEquals("https://s/other", doc.getListOfServices().get(0).getAddress());
    }
}
