/*
 * Exposes the Cast library's stock expanded controller screen under the app's own class.
 */
package ir.valvonix.tv.cast

import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity

class EhsanExpandedControllerActivity : ExpandedControllerActivity()
