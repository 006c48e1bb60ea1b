/*
 * Shows a bare ProgressBar as a dialog; setFragmentManager must run before show or the lateinit
 * manager throws, show adds the dialog at once under the tag loading, and hide dismisses it even
 * after state is saved.
 */
package com.shop.kousekki

import android.app.Dialog
import android.os.Bundle
import android.widget.ProgressBar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/**
 * 加载中对话框
 */
class DialogFragmentLoading : DialogFragment() {

    private lateinit var manager: FragmentManager

    fun setFragmentManager(manager: FragmentManager) {
        this.manager = manager
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        Dialog(requireContext()).apply { setContentView(ProgressBar(context)) }

    fun show() {
        showNow(manager, "loading")
    }

    fun hide() {
        dismissAllowingStateLoss()
    }
}
