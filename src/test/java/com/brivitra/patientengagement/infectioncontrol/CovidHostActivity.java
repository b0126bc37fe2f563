package com.brivitra.patientengagement.infectioncontrol;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.util.ArrayList;
import java.util.List;

/**
 * The component host the library's component activity is to be, for COVID status and Now under
 * test: a drill-down replaces the screen and goes on the back stack, an alert shows as a dialog.
 */
public class CovidHostActivity extends AppCompatActivity implements IComponentHost {
    public static final int CONTAINER = View.generateViewId();
    public final List<Fragment> launched = new ArrayList<>();
    public Integer closedWith;
    public Boolean toolBarVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_DarkActionBar);
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER);
        setContentView(container);
    }

    public void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(CONTAINER, fragment).commitNow();
    }

    @Override
    public void launchComponentFragment(Fragment fragment, NavigationType navigationType) {
        launched.add(fragment);
        if (navigationType == NavigationType.ALERT && fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).show(getSupportFragmentManager(), null);
        } else {
            getSupportFragmentManager().beginTransaction().replace(CONTAINER, fragment).addToBackStack(null).commit();
        }
        getSupportFragmentManager().executePendingTransactions();
    }

    @Override
    public void launchComponentFragment(Fragment fragment, NavigationType navigationType, Pair<View, String>[] sharedElements) {
        launchComponentFragment(fragment, navigationType);
    }

    @Override
    public void closeComponentFragment(int resultCode) {
        closedWith = resultCode;
        getSupportFragmentManager().popBackStack();
    }

    @Override public void setComponentTitle(String title) { setTitle(title); }
    @Override public boolean handleWebServiceTaskFailed(WebServiceFailedException exception) { return false; }
    @Override public boolean handleWebServiceTaskFailedAndClose(WebServiceFailedException exception) { return false; }
    @Override public void setAllowPopUpInterruptions(boolean allow) { }
    @Override public void setToolBarVisibility(boolean visible) { toolBarVisible = visible; }
}
