package com.cleversolutions.ads.testsuit

import androidx.fragment.app.DialogFragment

/**
 * The dialog the test-suite screen opens.
 */
class TestFragment : DialogFragment()
