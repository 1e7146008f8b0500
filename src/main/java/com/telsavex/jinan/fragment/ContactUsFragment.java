/*
 * Shows the school's phone number and mail address from string resources. Tapping the phone opens
 * the dialer with the number filled in through ACTION_DIAL, which does not place the call. Tapping
 * the address opens a mail app through ACTION_SENDTO with a mailto: URI.
 */
package com.telsavex.jinan.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telsavex.jinan.R;

public class ContactUsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contact_us_dialog, container, false);
        // Both strings are final so the click listeners below can capture them.
        final String phoneSt = getString(R.string.school_phone);
        final String mailSt = getString(R.string.school_mail);
        TextView phone = (TextView) view.findViewById(R.id.phone);
        TextView mail = (TextView) view.findViewById(R.id.mail);
        phone.setText(phoneSt);
        mail.setText(mailSt);

        phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneSt)));
            }
        });
        mail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto: URI limits the chooser to apps that handle email
                // addresses.
                startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mailSt)));
            }
        });
        return view;
    }
}
