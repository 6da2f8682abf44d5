/*
 * Two token kinds, each with a string code: PRIMARY "0", SECONDARY "1".
 */
package com.pelvaro.authmanagerlite.data.model

enum class TokenType {
    PRIMARY {
        override val code = "0"
    },
    SECONDARY {
        override val code = "1"
    };

    abstract val code: String
}
