// Stand-in for the AWS Android S3 SDK (not served): an object's key and modification date.
package com.amazonaws.services.s3.model

import java.util.Date

class S3ObjectSummary(val key: String, val lastModified: Date)
