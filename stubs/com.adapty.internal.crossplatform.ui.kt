// Stand-in for the Adapty cross-platform UI helper (published only as .aar): showing a dialog
// calls its listener.
package com.adapty.internal.crossplatform.ui

class AdaptyUiActivity

class AdaptyUiDialogConfig(val title: String)

class AdaptyUiDialog {
    fun interface Listener {
        fun onShown(config: AdaptyUiDialogConfig)
    }
}

class CrossplatformUiHelper {
    companion object {
        fun e(helper: CrossplatformUiHelper, listener: AdaptyUiDialog.Listener, config: AdaptyUiDialogConfig, activity: AdaptyUiActivity) =
            listener.onShown(config)
    }
}
