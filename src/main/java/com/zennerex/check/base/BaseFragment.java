package com.zennerex.check.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Base of the main screen's tabs; keeps the host activity as its listener.
 */
public class BaseFragment extends Fragment {

    protected IFragmentListener mListener;

    public BaseFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IFragmentListener) {
            mListener = (IFragmentListener) context;
        }
    }

    /**
     * Implemented by the host activity to receive clicks from its fragments.
     */
    public interface IFragmentListener {
        void setCallBackClick(int viewId, Bundle b);
    }
}
