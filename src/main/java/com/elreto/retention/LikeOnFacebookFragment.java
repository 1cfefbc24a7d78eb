/*
 * A fragment whose layout holds a Facebook LikeView. initialize points the view at a fixed page,
 * chooses the standard style, and puts the auxiliary text below the button. newInstance takes no
 * arguments, so the fragment carries no state of its own.
 */
package com.elreto.retention;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elreto.waveapp.R;
import com.facebook.share.widget.LikeView;

public class LikeOnFacebookFragment extends Fragment {

    private View rootView;
    private LikeView likeView;

    public static LikeOnFacebookFragment newInstance(){
        LikeOnFacebookFragment fragment = new LikeOnFacebookFragment();

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_like_on_fb, container, false);

        // initialize reads rootView, so it must run after the inflate.
        initialize();

        return rootView;
    }

    private void initialize(){
        likeView = (LikeView) rootView.findViewById(R.id.like_button);
        // ObjectType.PAGE tells the SDK to treat the address as a page to like rather than as a
        // generic URL object.
        likeView.setObjectIdAndType("https://www.facebook.com/ExamplePage",
                LikeView.ObjectType.PAGE);
        likeView.setLikeViewStyle(LikeView.Style.STANDARD);
        likeView.setAuxiliaryViewPosition(LikeView.AuxiliaryViewPosition.BOTTOM);
    }
}
