package com.pelvaro.authmanagerlite.sso

// DeviceSSO token FROM workspace app contract
const val PATH_GET_ACTIVE_WORKSPACE_STORE_ADDRESS = "getActiveWorkspaceStoreAddress"
const val PATH_GET_ATHENA_AUTH_DOMAIN = "getAthenaAuthDomain"

/**
 * Holds the same string as AUTH_DOMAIN, so changing one without the other splits the two contracts
 * that use them.
 */
const val OLD_AUTH_DOMAIN = "authDomain"

const val CWA_AUTHORITY = "com.pelvaro.client.Receiver.workspaceSSO.SSOLibDataProvider"

// DeviceSSO token PATH FOR token contract
const val AUTH_DOMAIN = "authDomain"

// DeviceSSO token TO workspace app contract
const val ATHENA_TOKEN_AUTH_DOMAIN_FROM_AML_PATH = "setSSOTokenFromAML"
const val AML_PRIMARY_TOKEN = "amlToken"

// DeviceSSO TO DCU contracts
const val STORE_URL = "storeUrl"
const val USER_ID = "userId"
const val SERVICE_URL = "serviceUrl"

const val SSO_DATA_COLUMN_1 = "column1"
