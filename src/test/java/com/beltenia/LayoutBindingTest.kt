/*
 * Inflates each of the app's nine generated layout bindings through one inflater and checks that a
 * named view from each is present. Generated bindings fail inside inflate when a bound id is
 * missing or its view has another type, so any such layout fails the test before the assertion is
 * reached.
 */
package com.beltenia

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import org.robolectric.RuntimeEnvironment
import com.beltenia.databinding.ActivityMainBinding
import com.beltenia.databinding.ActivityScanBinding
import com.beltenia.databinding.DialogMessageBinding
import com.beltenia.databinding.DialogQrScanBinding
import com.beltenia.databinding.ItemDeviceBinding
import com.beltenia.databinding.ItemHistoryServerBinding
import com.beltenia.databinding.ItemHistoryWifiBinding
import com.beltenia.databinding.ItemServerRuleBinding
import com.beltenia.databinding.PopupConfigureBinding
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LayoutBindingTest {
    @Test
    fun everyLayoutInflatesInTheAppThemeAndBindsItsViews() {
        // The inflater is wrapped in AppTheme so the layouts resolve their theme attributes as
        // they would on the app's screens, not against the plain application's theme.
        val inflater = LayoutInflater.from(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme))
        // bind() throws on a missing id, and the casts fail on a view of the wrong type.
        listOf(
            ActivityMainBinding.inflate(inflater).tvStatusOutput,
            ActivityScanBinding.inflate(inflater).rvDevices,
            DialogMessageBinding.inflate(inflater).progress,
            DialogQrScanBinding.inflate(inflater).barcodeContainer,
            ItemDeviceBinding.inflate(inflater).viewSignalIndicator,
            ItemHistoryServerBinding.inflate(inflater).btnDeleteServer,
            ItemHistoryWifiBinding.inflate(inflater).btnReveal,
            ItemServerRuleBinding.inflate(inflater).swRuleTls,
            PopupConfigureBinding.inflate(inflater).layoutServerRules
        ).forEach { assertNotNull(it) }
    }
}
