package com.pelvaro.authmanagerlite.common

class PlaceholderBuilder {

    /**
     * This function generates the placeholders required for the sql query
     * @param num size of the resulting placeholders to be built
     */

    fun buildPlaceholders(num: Int): String {
        // For example, 3 gives "?,?,?", and zero or a negative count gives an empty string.
        var result = ""
        var i = 0
        while (i < num) {
            result += "?"
            i++
            if (i != num) {
                result += ","
            }
        }
        return result;
    }
}
