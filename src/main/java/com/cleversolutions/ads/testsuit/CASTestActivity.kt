/*
 * Builds the test-suite screen: the settings fragment fills the content area, and a banner view of
 * CAS.manager sits at the bottom centre over it.
 */
package com.cleversolutions.ads.testsuit

import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView

/**
 * The test-suite screen: [CASSettingsFragment] over a banner of the current manager.
 */
class CASTestActivity : AppCompatActivity() {
    /**
     * Static fields: every onCreate overwrites them with the latest activity's manager and banner
     * view.
     */
    companion object {
        var manager: MediationManager? = null
        var banner: CASBannerView? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        manager = CAS.manager
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a duplicate.
        if (savedInstanceState == null)
            supportFragmentManager.beginTransaction().replace(android.R.id.content, CASSettingsFragment()).commit()
        val view = CASBannerView(this, manager)
        addContentView(view, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        ))
        banner = view
    }
}
