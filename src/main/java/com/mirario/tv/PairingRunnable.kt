/*
 * Polls pairing status by checking the code and reposting itself every 5000 ms while the activity
 * stays in pairing mode.
 */
package com.mirario.tv

class PairingRunnable(
    private val activity: MainActivity,
    private val pairingCode: String
) : Runnable {

    override fun run() {
        if (!activity.isPairingMode) {
            return
        }

        // 检查当前配对码是否已完成配对
        activity.checkIfPaired(pairingCode)
        
        // 每隔 5 秒询问一次配对状态
        activity.handler.postDelayed(this, 5000)
    }
}
