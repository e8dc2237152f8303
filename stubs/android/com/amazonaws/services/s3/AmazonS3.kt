// Stand-in for the AWS Android S3 SDK (com.amazonaws:aws-android-sdk-s3, not served): the client interface that
// ContentUpdater uses.
package com.amazonaws.services.s3

import com.amazonaws.regions.Region
import com.amazonaws.services.s3.model.ListObjectsV2Request
import com.amazonaws.services.s3.model.ListObjectsV2Result
import java.io.File

interface AmazonS3 {
    fun setRegion(region: Region)

    fun listObjectsV2(bucketName: String, prefix: String): ListObjectsV2Result

    /** One page of at most 1000 keys, as S3 answers, from the request's continuation token on. */
    fun listObjectsV2(request: ListObjectsV2Request): ListObjectsV2Result

    /** Copies the object [key] of [bucketName] to [file]; an AmazonS3Exception with status 404 if it is missing. */
    fun getObject(bucketName: String, key: String, file: File)
}
