// Stand-in for the HTML5+ runtime's AbsMgr: holds the app's Context.
package io.dcloud.common.DHInterface;

import android.content.Context;

public class AbsMgr {
    private final Context mContext;

    public AbsMgr(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
