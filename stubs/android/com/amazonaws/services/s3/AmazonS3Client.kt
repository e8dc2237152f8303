// Stand-in for the AWS Android S3 SDK (not served): serves buckets from a folder on this machine, one sub-folder per
// bucket and one file per object key. The folder is the system property "s3.content.dir", by default the repo's
// stubs/s3-content; the credentials are not used.
package com.amazonaws.services.s3

import com.amazonaws.auth.AWSCredentialsProvider
import com.amazonaws.regions.Region
import com.amazonaws.services.s3.model.AmazonS3Exception
import com.amazonaws.services.s3.model.ListObjectsV2Request
import com.amazonaws.services.s3.model.ListObjectsV2Result
import com.amazonaws.services.s3.model.S3ObjectSummary
import java.io.File
import java.util.Date

class AmazonS3Client(credentialsProvider: AWSCredentialsProvider) : AmazonS3 {

    private val root = File(System.getProperty("s3.content.dir", "stubs/s3-content"))

    /**
     * The region is ignored here, unlike the SDK, which sends requests to it.
     */
    override fun setRegion(region: Region) {}

    override fun listObjectsV2(bucketName: String, prefix: String): ListObjectsV2Result =
            listObjectsV2(ListObjectsV2Request().withBucketName(bucketName).withPrefix(prefix))

    // The continuation token is the last key of the page before
    override fun listObjectsV2(request: ListObjectsV2Request): ListObjectsV2Result {
        val bucket = File(root, request.bucketName)
        val summaries = bucket.walkTopDown()
                .filter { it.isFile }
                .map { S3ObjectSummary(it.relativeTo(bucket).invariantSeparatorsPath, Date(it.lastModified())) }
                .filter { it.key.startsWith(request.prefix) && it.key > request.continuationToken.orEmpty() }
                .sortedBy { it.key }
                .toList()
        val page = summaries.take(1000)
        val truncated = summaries.size > page.size
        return ListObjectsV2Result(page, truncated, if (truncated) page.last().key else null)
    }

    override fun getObject(bucketName: String, key: String, file: File) {
        val source = File(File(root, bucketName), key)
        if (!source.isFile) {
            // Only the status is set; the SDK also gives the error code NoSuchKey.
            throw AmazonS3Exception("The specified key does not exist: $key").apply { statusCode = 404 }
        }
        source.copyTo(file, overwrite = true)
    }
}
