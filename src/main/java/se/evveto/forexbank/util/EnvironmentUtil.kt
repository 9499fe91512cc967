/*
 * Reports whether the package named by Constants.BANKID_PACKAGE_SIGNATURE is installed, reading
 * NameNotFoundException as not installed.
 */
package se.evveto.forexbank.util

import android.content.Context
import android.content.pm.PackageManager

import se.evveto.forexbank.Constants

object EnvironmentUtil {

    fun isBankIdInstalled(ctx: Context) = try {
        ctx.packageManager.getPackageInfo(Constants.BANKID_PACKAGE_SIGNATURE, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
