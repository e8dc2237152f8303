// Stand-in for the AWS Android S3 SDK's legacy TransferManager (not served): downloads through the S3 client.
package com.amazonaws.mobileconnectors.s3.transfermanager

import com.amazonaws.services.s3.AmazonS3
import java.io.File

class TransferManager(private val s3: AmazonS3) {

    fun download(bucketName: String, key: String, file: File) = Download { s3.getObject(bucketName, key, file) }
}
