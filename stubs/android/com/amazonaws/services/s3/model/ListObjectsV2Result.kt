// Stand-in for the AWS Android S3 SDK (not served): one page of the objects found under a prefix.
package com.amazonaws.services.s3.model

class ListObjectsV2Result(
        val objectSummaries: List<S3ObjectSummary>,
        val isTruncated: Boolean,
        val nextContinuationToken: String?
) {
    val keyCount: Int
        get() = objectSummaries.size
}
