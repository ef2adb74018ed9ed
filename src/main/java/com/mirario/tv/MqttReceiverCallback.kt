/*
 * Reacts to each incoming MQTT message by posting work to the main activity's handler. It first
 * changes the sync-time label's color and text, then queues the version refresh runnable. Topic,
 * payload, lost connections and delivery acknowledgements are ignored.
 */
package com.mirario.tv

import android.graphics.Color
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttMessage

class MqttReceiverCallback(private val activity: MainActivity) : MqttCallback {
    override fun connectionLost(cause: Throwable?) {
    }

    override fun messageArrived(topic: String?, message: MqttMessage?) {
        // Both posts go to the same handler, so the label update runs before the refresh posted
        // below.
        activity.handler.post {
            // 1. 将时间标签颜色变成蓝色，作为视觉提示
            activity.tvSyncTime?.setTextColor(Color.parseColor("#3498DB"))
            activity.tvSyncTime?.text = "\u93c0\u8dfa\u57cc\u6d5c\u6220\ue06c\u93b8\u56e6\u62a4\u951b\u5c7e\u669f\u93b9\ue1bd\u6d3f\u93c2\u9881\u8151..."
        }

        // 2. 调用 MainActivity 内部的版本刷新 Runnable
        activity.handler.post(activity.versionRefreshRunnable)
    }

    override fun deliveryComplete(token: IMqttDeliveryToken?) {
        // 仅接收消息，忽略发送完成的回调
    }
}
