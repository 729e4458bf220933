package com.example.entregaoracullos10.ui

import android.app.Dialog
import android.os.Bundle
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/** A small progress dialog that the user cannot dismiss; its caller dismisses it when done. */
class LoadingDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        isCancelable = false
        return AlertDialog.Builder(requireContext())
            .setView(ProgressBar(requireContext()).apply { setPadding(48, 48, 48, 48) })
            .create()
    }
}
