package com.pelvaro.APIContainment.policies;

/**
 * The values of the containment policies: DocumentExchange (open-in from this app) and
 * InboundDocumentExchange (documents coming into it).
 */
public final class PolicyProviderConstants {

    public enum PolicyValue {
        RESTRICTED, UNRESTRICTED, BLOCKED
    }

    public enum InboundDocumentPolicyValue {
        RESTRICTED, UNRESTRICTED, BLOCKED
    }

    private PolicyProviderConstants() {
    }
}
