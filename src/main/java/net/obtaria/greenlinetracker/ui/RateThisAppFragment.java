/*
 * Shows the rate-this-app screen, whose content depends on the UserFeeling passed to newInstance
 * and read back from the arguments in onCreate. A HAPPY feeling keeps the rate button and share
 * section. Any other value, or none, gets a different header and hides them. Clicks open the store
 * listing, compose a feedback email, or hand sharing to the host's MainInterface.
 */
package net.obtaria.greenlinetracker.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.share.widget.LikeView;
import com.facebook.share.widget.ShareButton;

import net.obtaria.greenlinetracker.R;
import net.obtaria.greenlinetracker.interfaces.MainInterface;

public class RateThisAppFragment extends Fragment implements View.OnClickListener {

    /**
     * Argument key under which newInstance stores the feeling and onCreate reads it back, so the
     * fragment needs to be created through newInstance.
     */
    static private String BUNDLE_FEELING = "bundle_feeling";

    public enum UserFeeling {
        HAPPY, CONFUSED, UNHAPPY
    }

    private MainInterface mMainInterface = null;
    private UserFeeling mUserFeeling = null;
    private Context mContext;

    public static RateThisAppFragment newInstance(UserFeeling feeling) {
        RateThisAppFragment fragment = new RateThisAppFragment();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_FEELING, feeling);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onAttach(Activity activity) {
        // Stored before the interface check, so resource lookups still work for a host that is not
        // a MainInterface. That host has the fragment removed, and its share clicks do nothing.
        mContext = activity;
        if (activity instanceof MainInterface) {
            mMainInterface = (MainInterface) getActivity();
        } else {
            getActivity().getFragmentManager().beginTransaction().remove(this).commit();
        }
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The feeling comes from the arguments rather than saved state; with the instance
        // retained, it persists across activity recreation.
        mUserFeeling = (UserFeeling) getArguments().getSerializable(BUNDLE_FEELING);
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.rate_this_app_fragment, container, false);
        Button rateButton = (Button) root.findViewById(R.id.rate_button);
        rateButton.setOnClickListener(this);
        TextView version = (TextView) root.findViewById(R.id.version);
        version.setText(mContext.getResources().getString(R.string.version, "1.51"));
        TextView developer = (TextView) root.findViewById(R.id.developer);
        developer.setText(mContext.getResources().getString(
                R.string.developer, mContext.getResources().getString(R.string.author_name)));
        TextView headerText = (TextView) root.findViewById(R.id.header_text);
        // Comparing from the constant lets a null feeling fall into the else branch with CONFUSED
        // and UNHAPPY.
        if ((UserFeeling.HAPPY).equals(mUserFeeling)) {
            headerText.setText(Html.fromHtml(mContext.getResources().getString(
                    R.string.happy_header, mContext.getResources().getString(R.string.app_name))));
        } else {
            headerText.setText(Html.fromHtml(mContext.getResources().getString(
                    R.string.unhappy_header, mContext.getResources().getString(R.string.app_name))));
            rateButton.setVisibility(View.GONE);
            root.findViewById(R.id.share_section).setVisibility(View.GONE);
        }
        Button contactButton = (Button) root.findViewById(R.id.contact_button);
        contactButton.setOnClickListener(this);
        LikeView likeFacebookButton = (LikeView) root.findViewById(R.id.like_facebook_button);
        ShareButton shareFacebookButton = (ShareButton) root.findViewById(R.id.share_facebook_button);
        // The Like and Share widgets stay hidden for every feeling; sharing goes through the plain
        // share_button below instead.
        likeFacebookButton.setVisibility(View.GONE);
        shareFacebookButton.setVisibility(View.GONE);
        ImageView shareButton = (ImageView) root.findViewById(R.id.share_button);
        shareButton.setOnClickListener(this);
        return root;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rate_button:
                // The market scheme opens an installed store app; if no app can handle it,
                // ActivityNotFoundException leads to the web listing below.
                Uri uri = Uri.parse("market://details?id=" + mContext.getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    mContext.startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + mContext.getPackageName())));
                }
                break;
            case R.id.contact_button:
                Intent i = new Intent(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@app.example"});
                i.putExtra(Intent.EXTRA_SUBJECT, mContext.getResources().getString(R.string.app_name));

                // The message/rfc822 type limits the chooser to email-capable apps; the toast
                // covers a device that has none.
                i.setType("message/rfc822");

                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(mContext, R.string.no_email_app, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.share_button:
                if (mMainInterface != null) {
                    mMainInterface.shareThisApp();
                }
                break;
        }
    }
}
