/*
 * Test double of the Stamps module: createHttpRequest always returns the same public
 * MockHttpRequest, which a test can reach through the field.
 */
package com.selsavio.stamps;

import com.selsavio.cordage.stamps.StampsShipModule;
import com.selsavio.cordage.util.HttpRequest;
import com.selsavio.util.MockHttpRequest;

import org.jetbrains.annotations.NotNull;

public class MockStampsShipModule extends StampsShipModule {
    @NotNull
    public MockHttpRequest mockHttpRequest = new MockHttpRequest();

    public HttpRequest createHttpRequest() {
        return mockHttpRequest;
    }
}
