/*
 * Routes OkHttp Request.Builder.build through SecureBrowseAspect so a handler can set the user
 * agent before the request is built. createObject only constructs a fresh builder.
 */
package citrix.com.squareup.okhttp;

import citrix.InterceptMethod;

import com.pelvaro.APIContainment.aspects.AspectLogger;
import com.pelvaro.APIContainment.aspects.SecureBrowseAspect;
import com.pelvaro.mdx.hooks.HookConfig;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import org.aspectj.runtime.internal.AroundClosure;

public class Request$Builder {

	private HttpUrl url;
    private String method;
    private Headers.Builder headers;
    private RequestBody body;

    private Object tag;

    @InterceptMethod
    public static Request build(Object thiz) {
    	Object ret = null;
    	SecureBrowseAspect aspectOf = SecureBrowseAspect.aspectOf();
    	ret = buildAdvice(thiz, aspectOf, thiz, null);	
    	
    	return (Request) ret;
	}
    
    private static final Request buildBody(Object thiz) {
        return ((Request.Builder) thiz).build();
    }

    private static final Object buildAdvice(Object args, SecureBrowseAspect aspectOf, Object target, AroundClosure ajc$aroundClosure) {
        // Without an active handler, the target builder is built unchanged.
        if (SecureBrowseAspect.getHandler() == null || HookConfig.hooksDisabled) {
            return buildBody(target);
        }

        AspectLogger.debug("MDX-SecureBrowseAspect", "Setting useragent in okhttp request");
        // The handler returns the builder that actually gets built. buildBody casts it to
        // Request.Builder, so a value of any other type fails with ClassCastException.
        Object builder = SecureBrowseAspect.getHandler().setUserAgent(target);
        return buildBody(builder);
    }
    
    @InterceptMethod
    public static Request.Builder createObject() {
    	return new Request.Builder();
    }
}
