package com.qualetra.onechartpatient.global.activities

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.qualetra.onechartpatient.R

/**
 * The launcher: the toolbar as the support action bar above the main navigation host, which
 * starts at the login screen.
 */
class AppContainerActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_container)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
    }
}
