package com.lorrelix.kriyo.utils;

import android.content.Context;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;

/**
 * Builds the S3 client that uploads and deletes the app's files under the "lssplprod" bucket.
 * With the system property kriyo.backend set (a base URL such as http://127.0.0.1:8080), the
 * client talks to that server instead, path-style, so objects live at base/bucket/key.
 */
public class AWSUtility {

    private static final String ACCESS_KEY = "AKIAKRIYOPARENTAPP00";
    private static final String SECRET_KEY = "kriyoParentAppUploadSecretKey0000000000";

    public AmazonS3Client credentialsProvider(Context context) {
        AmazonS3Client s3 = new AmazonS3Client(new BasicAWSCredentials(ACCESS_KEY, SECRET_KEY),
                Region.getRegion(Regions.AP_SOUTH_1));
        String backend = System.getProperty("kriyo.backend");
        if (backend != null && !backend.isEmpty()) {
            s3.setEndpoint(backend.endsWith("/") ? backend.substring(0, backend.length() - 1) : backend);
            // The whole body is sent as it is, since a plain object store does not decode
            // aws-chunked uploads.
            s3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).disableChunkedEncoding().build());
        } else {
            // Callers turn resource URLs back into bucket and key by splitting the URL path.
            s3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        }
        return s3;
    }
}
