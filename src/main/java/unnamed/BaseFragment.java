/*
 * Base fragment that keeps the context it attaches to and reports each resume and pause to
 * MobclickAgent as the start and end of a page named by the subclass. It also mirrors the
 * user-visible hint in userVisible until its view is destroyed.
 */
package unnamed;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.umeng.analytics.MobclickAgent;

/**
 * @description： Fragment 基类
 */

public abstract class BaseFragment extends Fragment {
    protected Context context = null;
    protected AppCompatActivity activity = null;
    protected boolean userVisible = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        try {
            // activity stays null when the host is not an AppCompatActivity.
            if (context instanceof AppCompatActivity) {
                this.activity = (AppCompatActivity) context;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // getPageName must return the same name in onResume and onPause so that each page start
        // pairs with its end.
        MobclickAgent.onPageStart(getPageName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getPageName());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        userVisible = getUserVisibleHint();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Reset so that a fragment whose view is gone does not count as visible.
        userVisible = false;
    }

    protected abstract String getPageName();
}
