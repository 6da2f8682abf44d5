package com.pelvaro.workspace.helper.model

/**
 * Supplies the client dependency.
 */
interface IWHGetClientDependency {
    /**
     * Non-null, unlike every member of the dependency it returns.
     */
    val wHGetClientDependency: IWHClientDependency
}
