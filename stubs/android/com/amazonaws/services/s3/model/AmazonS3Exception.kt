// Stand-in for the AWS Android S3 SDK (not served): an error answered by S3, with its HTTP status.
package com.amazonaws.services.s3.model

import com.amazonaws.AmazonServiceException

class AmazonS3Exception(message: String) : AmazonServiceException(message)
