/*
 * Extends Throwable directly, so AMLException handlers do not catch it.
 */
package com.pelvaro.authmanagerlite.common.exceptions

class UnexpectedChallengeReason(message: String):Throwable(message)
