package no.obmevel.meddetsamme.settings

import io.minio.GetObjectArgs
import io.minio.ListObjectsArgs
import io.minio.MinioClient
import io.minio.PutObjectArgs
import java.io.ByteArrayInputStream

/**
 * The S3 bucket (Garage or any S3 API) that holds the automatic backups. Requests are path-style,
 * signed with the stored keys for the stored region. Calls block: run them off the main thread.
 */
class S3Client(
    endpoint: String,
    region: String?,
    private val bucket: String,
    accessKey: String,
    secretKey: String,
) {
    private val client: MinioClient = MinioClient.builder()
        .endpoint(endpoint)
        .credentials(accessKey, secretKey)
        .apply { if (!region.isNullOrBlank()) region(region) }
        .build()

    fun put(key: String, bytes: ByteArray) {
        client.putObject(
            PutObjectArgs.builder().bucket(bucket).`object`(key)
                .stream(ByteArrayInputStream(bytes), bytes.size.toLong(), -1)
                .contentType("application/octet-stream")
                .build(),
        )
    }

    fun get(key: String): ByteArray =
        client.getObject(GetObjectArgs.builder().bucket(bucket).`object`(key).build()).use { it.readBytes() }

    /** Every key in the bucket, following the listing's pages. */
    fun listAllKeys(): List<String> =
        client.listObjects(ListObjectsArgs.builder().bucket(bucket).recursive(true).build())
            .map { it.get().objectName() }
}
