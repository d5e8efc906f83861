package com.lorlabex.common.view;

import android.app.Activity;

import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.widget.KGViewGroup;

/**
 * Loading view that other views embed. The implementation is the class named by the string
 * resource "com.lorlabex.common.view.KGLoading", so an app can swap in its own look.
 */
public abstract class KGLoadingView extends KGViewGroup {

    protected KGLoadingView(Activity activity) {
        super(activity);
    }

    /**
     * Builds the configured KGLoading implementation through its (float) constructor; a scale of
     * 0 lets the implementation work out its own from its design size. Null when the resource is
     * missing or the class cannot be built.
     */
    public static KGLoadingView create(float scale) {
        // The resource key is KGLoading's full class name, and its value is the class to build.
        String className = UIUtil.getString(KGTools.getActivity(), KGLoading.class.getName());
        try {
            // The class needs a public constructor that takes a single float. A missing class, a
            // missing constructor, a throwing constructor, or a type that is not a KGLoadingView
            // all end in the catch below.
            return (KGLoadingView) Class.forName(className).getConstructor(float.class).newInstance(scale);
        } catch (Exception e) {
            KGLog.e("[sdk-log-common]", "[KGLoadingView|create]==> " + className, e);
            return null;
        }
    }
}
