/*
 * Provides the settings screen of the test suite. Each control is first filled from the global
 * CAS.settings or from CASTestActivity's manager and banner, and its listener is attached
 * afterwards. Edits then flow back through onCheckedChanged, the IntervalWatcher instances and the
 * ItemSelector instances. The ad-type switches are filled one second after the view is created, so
 * they show whatever the manager reports at that moment. The spinner positions are mapped to sizes
 * and loading modes by index, so their list order matters.
 */
package com.cleversolutions.ads.testsuit

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.CASHandler

internal class CASSettingsFragment : Fragment(), CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_casmenu, container, false)
        // isChecked is set before the listener is attached, so filling in the initial value does
        // not trigger a write back to the settings.
        root.findViewById<SwitchCompat>(R.id.switchDebugMode)?.let {
            it.isChecked = CAS.settings.debugMode
            it.setOnCheckedChangeListener(this)
        }
        root.findViewById<SwitchCompat>(R.id.switchMute)?.let {
            it.isChecked = CAS.settings.mutedAdSounds
            it.setOnCheckedChangeListener(this)
        }
        root.findViewById<Button>(R.id.openNextActivity)?.setOnClickListener(this)
        root.findViewById<Button>(R.id.exitApp)?.setOnClickListener(this)
        root.findViewById<Button>(R.id.openTestFragment)?.setOnClickListener(this)
        root.findViewById<Button>(R.id.openTestActivity)?.setOnClickListener(this)

        // The false flag makes this watcher write the banner refresh interval instead of the
        // interstitial interval.
        root.findViewById<EditText>(R.id.editBannerRefresh)?.let {
            it.setText(CAS.settings.bannerRefreshInterval.toString())
            it.addTextChangedListener(IntervalWatcher(it, false))
        }

        root.findViewById<EditText>(R.id.editInterInterval)?.let {
            it.setText(CAS.settings.interstitialInterval.toString())
            it.addTextChangedListener(IntervalWatcher(it, true))
        }

        root.findViewById<AppCompatSpinner>(R.id.bannerSize)?.let { view ->
            view.adapter = ArrayAdapter(
                requireContext(),
                android.R.layout.simple_spinner_dropdown_item,
                ArrayList<String>().apply {
                    add("Standard")
                    add("Adaptive")
                    add("Smart")
                    add("Leaderboard")
                    add("MREC")
                }
            )
            // No branch selects index 2, so a current Smart size shows as Adaptive or Standard
            // depending on isAdaptive. A null manager or banner size selects Standard.
            val size = CASTestActivity.manager?.bannerSize
            view.setSelection(
                when {
                    size == null -> 0
                    size.isAdaptive -> 1
                    size == AdSize.LEADERBOARD -> 3
                    size == AdSize.MEDIUM_RECTANGLE -> 4
                    else -> 0
                }, true
            )

            // The banner selector maps positions 0 to 4 back to sizes, so it must stay in step
            // with the list order above.
            view.onItemSelectedListener = ItemSelector(true)
        }

        root.findViewById<AppCompatSpinner>(R.id.managerMode)?.let { view ->
            view.adapter = ArrayAdapter(
                requireContext(),
                android.R.layout.simple_spinner_dropdown_item,
                arrayOf(
                    "FastestRequests",
                    "FastRequests",
                    "Optimal",
                    "HighPerformance",
                    "HighestPerformance",
                    "Manual"
                )
            )
            // The loading mode is used directly as the spinner index, so the array order must
            // match the loadingMode values. ItemSelector writes the position back.
            view.setSelection(CAS.settings.loadingMode)

            view.onItemSelectedListener = ItemSelector(false)
        }

        // This runs 1000 ms later through CASHandler, reading the manager's state at that moment.
        // If no manager exists, every switch shows off.
        CASHandler.main(1000L) {
            root.findViewById<SwitchCompat>(R.id.switchBannerEnabled)?.let {
                it.isChecked = CASTestActivity.manager?.isEnabled(AdType.Banner) == true
                it.setOnCheckedChangeListener(this)
            }
            root.findViewById<SwitchCompat>(R.id.switchInterEnabled)?.let {
                it.isChecked = CASTestActivity.manager?.isEnabled(AdType.Interstitial) == true
                it.setOnCheckedChangeListener(this)
            }
            root.findViewById<SwitchCompat>(R.id.switchRewardedEnabled)?.let {
                it.isChecked = CASTestActivity.manager?.isEnabled(AdType.Rewarded) == true
                it.setOnCheckedChangeListener(this)
            }
        }
        return root
    }

    /**
     * Dispatches on the view id. When CASTestActivity.manager is null, the three ad-type toggles
     * change nothing.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        when (buttonView?.id) {
            R.id.switchDebugMode -> {
                CAS.settings.debugMode = isChecked
            }
            R.id.switchMute -> {
                CAS.settings.mutedAdSounds = isChecked
            }
            R.id.switchBannerEnabled -> {
                CASTestActivity.manager?.setEnabled(AdType.Banner, isChecked)
            }
            R.id.switchInterEnabled -> {
                CASTestActivity.manager?.setEnabled(AdType.Interstitial, isChecked)
            }
            R.id.switchRewardedEnabled -> {
                CASTestActivity.manager?.setEnabled(AdType.Rewarded, isChecked)
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // This branch only logs a warning, and only while the fragment is attached to an
            // activity. No activity is started.
            R.id.openNextActivity -> {
                activity?.let {
                    Log.w("CAS", "Go to next Activity!")
                }
            }
            R.id.exitApp -> {
                activity?.finish()
            }
            R.id.openTestFragment -> {
                val dialogFragment = TestFragment()
                // The dialog is shown with request code 300 and this fragment as its target.
                // fragmentManager!! throws if the fragment is not attached.
                dialogFragment.setTargetFragment(this, 300)
                dialogFragment.show(this.fragmentManager!!, "fragment_edit_name")
            }
            R.id.openTestActivity -> {
                // Finishes the current activity, then starts CASTestActivity with
                // FLAG_ACTIVITY_CLEAR_TOP.
                requireActivity().finish()
                requireActivity().startActivity(
                    Intent(requireContext().applicationContext, CASTestActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                )
            }
        }
    }

    /**
     * Writes the whole field to the matching interval setting after every edit. For example,
     * typing "3" then "0" writes 3 and then 30.
     */
    private class IntervalWatcher(
        val view: EditText,
        val isInter: Boolean
    ) : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            try {
                // Text that is not a whole number, such as empty text, a lone "-" or a value
                // beyond Int range, throws here. The catch below swallows the error and keeps the
                // previous setting, while a negative number such as "-5" is written as is.
                val value = view.text.toString().toInt()
                if (isInter) {
                    CAS.settings.interstitialInterval = value
                } else {
                    CAS.settings.bannerRefreshInterval = value
                }
            } catch (ignored: Throwable) {
                // ignore
            }
        }

        override fun beforeTextChanged(
            s: CharSequence?,
            start: Int,
            count: Int,
            after: Int
        ) {
        }

        override fun onTextChanged(
            s: CharSequence?,
            start: Int,
            before: Int,
            count: Int
        ) {
        }

    }

    /**
     * Handles both spinners: isBanner chooses between setting the test banner's size and setting
     * the global loading mode.
     */
    private class ItemSelector(
        val isBanner: Boolean
    ) : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(
            parent: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long
        ) {
            if (isBanner) {
                // The adaptive and smart sizes need the spinner's context, so a null parent skips
                // the update.
                if (parent == null) return
                CASTestActivity.banner?.setSize(
                    when (position) {
                        // For example, position 1 gives an adaptive banner sized for the screen,
                        // and position 0 or any unlisted index falls back to AdSize.BANNER.
                        1 -> AdSize.getAdaptiveBannerInScreen(parent.context)
                        2 -> AdSize.getSmartBanner(parent.context)
                        3 -> AdSize.LEADERBOARD
                        4 -> AdSize.MEDIUM_RECTANGLE
                        else -> AdSize.BANNER
                    }
                )
            } else {
                // The position is stored directly, so picking "Optimal" at index 2 sets
                // loadingMode to 2.
                CAS.settings.loadingMode = position
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {

        }

    }
}
