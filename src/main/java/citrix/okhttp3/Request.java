package citrix.okhttp3;

import citrix.InterceptMethod;

import com.pelvaro.APIContainment.aspects.AspectLogger;
import com.pelvaro.APIContainment.aspects.SecureBrowseAspect;
import com.pelvaro.mdx.hooks.HookConfig;

/**
 * Static counterparts of {@link okhttp3.Request}. Kotlin callers also name the builder's as the
 * top-level {@code Request$Builder} (a type alias of {@link Builder}), like the OkHttp 2
 * counterpart citrix.com.squareup.okhttp.Request$Builder.
 */
public class Request {

    public static class Builder {

        /**
         * Builds the request as citrix.com.squareup.okhttp.Request$Builder does: with a handler
         * installed and hooks enabled, the handler first gets the builder to set the user agent on
         * and returns the builder to build from.
         */
        @InterceptMethod
        public static okhttp3.Request build(Object thiz) {
            if (SecureBrowseAspect.getHandler() == null || HookConfig.hooksDisabled) {
                return ((okhttp3.Request.Builder) thiz).build();
            }
            AspectLogger.debug("MDX-SecureBrowseAspect", "Setting useragent in okhttp request");
            Object builder = SecureBrowseAspect.getHandler().setUserAgent(thiz);
            return ((okhttp3.Request.Builder) builder).build();
        }

        @InterceptMethod
        public static okhttp3.Request.Builder createObject() {
            return new okhttp3.Request.Builder();
        }
    }
}
