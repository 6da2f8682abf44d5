package citrix.android.app;

import citrix.android.content.Context;

/**
 * Static counterparts of {@link android.app.Application}: the context members it inherits, from
 * {@link Context}.
 */
public class Application extends Context {
}
