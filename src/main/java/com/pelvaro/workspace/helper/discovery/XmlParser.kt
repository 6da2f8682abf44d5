/*
 * Base for typed XML readers: each instance binds a namespace-aware pull parser to its input
 * string when constructed, and subclasses advance that parser inside parse to build their result.
 */
package com.pelvaro.workspace.helper.discovery

import com.pelvaro.workspace.helper.WHKoinComponent
import com.pelvaro.authmanagerlite.common.logging.Logger2
import java.io.StringReader
import org.koin.core.inject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

abstract class XmlParser<T>(input: String) : WHKoinComponent {
    private val factory = XmlPullParserFactory.newInstance().apply { isNamespaceAware = true }
    protected val parser: XmlPullParser = factory.newPullParser().apply { setInput(StringReader(input)) }
    protected val logger: Logger2 by inject()

    abstract fun parse(): T
}
