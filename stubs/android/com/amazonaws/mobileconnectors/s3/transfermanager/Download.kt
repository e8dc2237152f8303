// Stand-in for the AWS Android S3 SDK's legacy TransferManager (not served): a download that runs when awaited.
package com.amazonaws.mobileconnectors.s3.transfermanager

class Download internal constructor(private val transfer: () -> Unit) {

    /**
     * The copy runs on each call; the SDK starts it at download.
     */
    fun waitForCompletion() = transfer()
}
