/*
 * Checks that launching with no signed-in user opens LoginActivity with both fields, the login
 * button and both links shown.
 */
package com.welvara.vga

import android.view.View
import com.welvara.vga.login.LoginActivity
import org.junit.Assert.assertTrue
import org.junit.Test

class LaunchTest : AppTest() {
    @Test
    fun launcherOpensLoginScreenWithItsFieldsAndButtons() {
        assertTrue(host.launch() is LoginActivity)
        listOf(R.id.etLoginEmailAddress, R.id.etLoginPassword, R.id.buLogin, R.id.tvRegister, R.id.tvforgottenPassword)
            .forEach { assertTrue(view<View>(it).isShown) }
    }
}
