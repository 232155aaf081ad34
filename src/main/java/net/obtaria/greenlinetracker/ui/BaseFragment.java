/*
 * Gives subclasses fade-out on exit and, on entry, either fade-in or, once onStart has run, the
 * R.anim.none animation cached there.
 */
package net.obtaria.greenlinetracker.ui;

import android.support.v4.app.Fragment;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import net.obtaria.greenlinetracker.R;

public class BaseFragment extends Fragment{
    private Animation mEnterAnimation = null;

    @Override
    public void onStart() {
        super.onStart();
        mEnterAnimation  = AnimationUtils.loadAnimation(getActivity(), R.anim.none);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation;
        if (enter) {
            animation = mEnterAnimation != null? mEnterAnimation : AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
        } else {
            // Clearing the cache on exit makes the next entry fade in unless onStart loads the
            // cached animation again first.
            mEnterAnimation = null;
            animation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
        }
        return animation;
    }
}
