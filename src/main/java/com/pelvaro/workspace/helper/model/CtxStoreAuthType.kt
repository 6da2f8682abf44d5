/*
 * The two store authentication types, CIPDSAUTH and UNDEFINED; TokenJobsTest expects CIPDSAUTH for
 * its demo store.
 */
package com.pelvaro.workspace.helper.model

enum class CtxStoreAuthType {
    CIPDSAUTH, UNDEFINED
}
