/*
 * Shows the login fragment in a container the activity builds in code and gives a fixed id, so the
 * fragment transaction can target it.
 */
package com.brivitra.patientengagement.authentication.login;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.login.fragments.LoginFragment;

/**
 * The new login screen: the organization cards of {@link LoginFragment}.
 */
public class LoginActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.wp_login_container);
        setContentView(container);
        // Adds the fragment only on first creation; after recreation the fragment manager restores
        // the one already added, so no second copy is stacked.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.wp_login_container, LoginFragment.getInstance()).commit();
        }
    }
}
