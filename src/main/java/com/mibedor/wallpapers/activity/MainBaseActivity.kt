/*
 * Base activity with a main-thread Handler and one blocking progress spinner that subclasses show
 * and dismiss around slow work.
 */
package com.mibedor.wallpapers.activity

import android.app.ProgressDialog
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity

abstract class MainBaseActivity : AppCompatActivity() {
    val handler = Handler(Looper.getMainLooper())
    private var progressDialog: ProgressDialog? = null

    fun showProgressDialog() {
        // Repeated calls reuse the spinner that is already open, and dismissing clears it so the
        // next call makes a new one.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(this, null, null, true)
        }
    }

    fun dismissProgressDialog() {
        progressDialog?.dismiss()
        progressDialog = null
    }
}
