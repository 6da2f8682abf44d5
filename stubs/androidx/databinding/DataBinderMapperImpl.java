// Stand-in for the class the data-binding build step generates in androidx.databinding: the
// mapper DataBindingUtil uses, starting from the app's own com.pelvaro.browser.DataBinderMapperImpl
// (whose dependencies bring in com.pelvaro.secureappscommon's). The app's mapper is looked up by
// name because the build leaves out the sources that don't compile yet (build/excluded.txt).
package androidx.databinding;

public class DataBinderMapperImpl extends MergedDataBinderMapper {
    static final String APP_MAPPER = "com.pelvaro.browser.DataBinderMapperImpl";

    DataBinderMapperImpl() {
        try {
            addMapper((DataBinderMapper) Class.forName(APP_MAPPER).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            // This build has no data-binding layouts of the app.
        }
    }
}
