// Stand-in for the AWS Android S3 SDK (not served): the objects found under a prefix.
package com.amazonaws.services.s3.model

class ListObjectsV2Result(val objectSummaries: List<S3ObjectSummary>) {
    val keyCount: Int
        get() = objectSummaries.size
}
