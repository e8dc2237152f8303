// Stand-in for the AWS Android S3 SDK (not served): the bucket, prefix and continuation token of a listing.
package com.amazonaws.services.s3.model

class ListObjectsV2Request {
    var bucketName: String = ""
    var prefix: String = ""
    var continuationToken: String? = null

    fun withBucketName(bucketName: String) = apply { this.bucketName = bucketName }

    fun withPrefix(prefix: String) = apply { this.prefix = prefix }

    fun withContinuationToken(continuationToken: String?) = apply { this.continuationToken = continuationToken }
}
