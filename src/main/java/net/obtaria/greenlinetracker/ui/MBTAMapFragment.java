package net.obtaria.greenlinetracker.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.ImageViewState;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import net.obtaria.greenlinetracker.R;

/**
 * Shows the bundled map image with zoom and pan. Scale and position are kept when the fragment is
 * recreated.
 */
public class MBTAMapFragment extends BaseFragment {

    private static final String BUNDLE_STATE = "ImageViewState";

    private SubsamplingScaleImageView mMapView;

    public static MBTAMapFragment getInstance() {
        MBTAMapFragment fragment = new MBTAMapFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.mbta_map_fragment, container, false);

        ImageViewState imageViewState = null;
        // Nothing is saved on first creation, so the image opens at its default scale and
        // position.
        if (savedInstanceState!=null && savedInstanceState.containsKey(BUNDLE_STATE)) {
            imageViewState = (ImageViewState) savedInstanceState.getSerializable(BUNDLE_STATE);
        }

        mMapView = (SubsamplingScaleImageView)root.findViewById(R.id.mbta_map_image_view);
        mMapView.setImage(ImageSource.asset("mbta_map.png"), imageViewState);

        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // getState can be null before the image is ready, and there is no view when the fragment
        // was restored on the back stack. Then nothing is stored, and the recreated view opens at
        // the default view.
        ImageViewState state = mMapView != null ? mMapView.getState() : null;
        if (state!=null) {
            outState.putSerializable(BUNDLE_STATE,state);
        }
    }
}
