/*
 * Shows a dialog that asks the user to turn Bluetooth on. The open button requests a location
 * permission and then starts the system enable-Bluetooth request. When that request returns,
 * onActivityResult checks the adapter, calls the listener if Bluetooth is on, and dismisses the
 * dialog. In parallel, a receiver registered in onViewCreated watches adapter state and calls the
 * listener once it sees STATE_ON. The no-tip button stores false under bluetooth_open_show and
 * dismisses the dialog.
 */
package com.midero.homeschool.main.ui.fragment

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.midero.homeschool.PermissionHelper
import com.midero.homeschool.R
import prefs.PreferenceStore

/**
 * 蓝牙未开启弹窗
 */
open class BlueToothOpenDialogFragment : DialogFragment() {
    lateinit var rootView: View
    /**
     * Set by the caller; every call site checks it for null, so an unset listener just skips the
     * callback.
     */
    var listener: BluetoothStateListener? = null

    private val stateChangeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The nullable-String equals returns false for a null action, so such intents are
            // ignored.
            if (intent.action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra yields ERROR, which falls into the empty else branch.
                val state = intent.getIntExtra(
                    BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.ERROR
                )
                when (state) {
                    BluetoothAdapter.STATE_OFF -> {
                    }
                    BluetoothAdapter.STATE_TURNING_OFF -> {
                    }
                    BluetoothAdapter.STATE_ON -> {
                        if (listener != null)
                            listener!!.onEnabled()
                        // Unregistering after the first STATE_ON means later adapter toggles no
                        // longer reach the listener.
                        context.unregisterReceiver(this)
                    }
                    BluetoothAdapter.STATE_TURNING_ON -> {
                    }
                    else -> {
                    }
                }
            }
        }
    }

    interface BluetoothStateListener {
        fun onEnabled()
    }

    /**
     * 检测蓝牙是否打开
     */
    private fun isBluetoothEnabled(): Boolean {
        val mBluetoothManager = activity?.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val mBluetoothAdapter = mBluetoothManager.getAdapter()
        // A device with no Bluetooth adapter counts as not enabled.
        return (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())
    }

    /**
     * 请求打开蓝牙
     */
    private fun requestEnableBluetooth() {
        // The permission request and the enable intent are started one after another within the
        // same click.
        PermissionHelper.requestPermission(
            activity!!,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        // The result arrives in onActivityResult, which does not check this code 1 and reads the
        // adapter state instead.
        startActivityForResult(
            enableBtIntent,
            1
        )
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A colour with zero alpha gives a fully transparent window background, and the
        // full-screen layout lets the inflated layout decide what is visible.
        dialog?.window
            ?.setBackgroundDrawable(ColorDrawable(0X00FFFFFF))
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // resultCode is ignored, so the listener fires whenever the adapter is on at this point,
        // however it was turned on.
        if (isBluetoothEnabled()) {
            listener?.onEnabled()
        }
        // The dialog stays until the request's result has come back here.
        dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = LayoutInflater.from(activity)
            .inflate(R.layout.bluetooth_open_dialog, container, false)
        // requestWindowFeature must come before the window gets its content, so it runs here,
        // before the view is returned.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // 打开蓝牙
        view.findViewById<TextView>(R.id.tvOpen).setOnClickListener {
            requestEnableBluetooth()
        }
        // 不再提醒
        view.findViewById<TextView>(R.id.tvNoTip).setOnClickListener {
            // Persists the opt-out, then closes without requesting Bluetooth.
            PreferenceStore.put(
                activity!!,
                "bluetooth_open_show",
                false
            )
            dismiss()
        }

        val intentFilter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        // A null context skips registration, and the receiver then never fires.
        context?.registerReceiver(stateChangeReceiver, intentFilter)
    }
}
