// Stand-in for the HTML5+ runtime's StandardFeature: the base class of a native plug-in.
package io.dcloud.common.DHInterface;

import android.content.Context;
import android.os.Bundle;

public class StandardFeature {
    protected Context mApplicationContext;

    public void init(AbsMgr absMgr, String name) {
        mApplicationContext = absMgr.getContext().getApplicationContext();
    }

    public void onStart(Context pContext, Bundle pSavedInstanceState, String[] pRuntimeArgs) {
    }
}
