package com.belvetec.ang.ui

import androidx.appcompat.app.AppCompatActivity

/** Base of the app's screens: an AppCompat activity whose action bar Up arrow closes the screen. */
open class BaseActivity : AppCompatActivity() {
    override fun onSupportNavigateUp(): Boolean {
        finish()
        // Returning true reports Up as handled; finish() stands in for parent-activity navigation.
        return true
    }
}
