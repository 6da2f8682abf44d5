package com.pelvaro.authmanagerlite.ui

interface ActionListener {
    /**
     * Callback to trigger action
     */
    fun onAction()
}
