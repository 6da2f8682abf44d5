package citrixSuper.android.app;

/**
 * Stands between the app's Application and android.app.Application: onCreate calls ctx_onCreate,
 * which subclasses override; its default calls the framework's onCreate.
 */
public class Application extends android.app.Application {

    @Override
    public void onCreate() {
        com.pelvaro.mdx.hooks.HookConfig.appContext = this;
        ctx_onCreate();
    }

    public void ctx_onCreate() {
        super.onCreate();
    }
}
