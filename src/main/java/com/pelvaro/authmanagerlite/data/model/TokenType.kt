package com.pelvaro.authmanagerlite.data.model

/**
 * Codes are fixed per constant, not taken from the ordinal, so reordering the constants keeps
 * them.
 */
enum class TokenType {
    PRIMARY {
        override fun getCode() = "0"
    },
    SECONDARY {
        override fun getCode() = "1"
    };

    abstract fun getCode(): String
}
