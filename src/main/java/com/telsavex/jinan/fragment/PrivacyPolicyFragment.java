/*
 * Shows the privacy policy as static text. It inflates a layout holding one text view and fills
 * that view from a string resource, with no network call and no saved state.
 */
package com.telsavex.jinan.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telsavex.jinan.R;

public class PrivacyPolicyFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_text, container, false);
        TextView text = (TextView) view.findViewById(R.id.text);
        text.setText(R.string.privacy_policy);
        return view;
    }
}
