/*
 * Serves as the base for XML parsers that each read one string through a namespace-aware pull
 * parser. The parser is created and given its input once, in init, so each instance can walk a
 * single document only once. Subclasses implement parse() by stepping through events from
 * getParser(), and call logFinished with their own tag when they are done.
 */
package com.pelvaro.authmanagerlite.data.parser

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.logging.Logger2
import java.io.StringReader
import org.koin.core.inject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

abstract class BasePullParser2<T>(input: String) : AMLKoinComponent {

    private val factory = XmlPullParserFactory.newInstance()
    private val loggerLazy = inject<Logger2>()
    /**
     * Koin resolves the logger on first use, so it is only looked up when logFinished runs.
     */
    private val logger: Logger2 by loggerLazy
    private val parser: XmlPullParser

    init {
        factory.isNamespaceAware = true
        parser = factory.newPullParser()
        parser.setInput(StringReader( input ))
    }

    protected fun logFinished(tag: String) {
        logger.logWarning(tag, "Parsing finished...")
    }

    protected fun getParser(): XmlPullParser { return parser }

    abstract fun parse(): T

}
