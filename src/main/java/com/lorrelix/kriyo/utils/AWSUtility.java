package com.lorrelix.kriyo.utils;

import android.content.Context;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;

/**
 * Builds the S3 client that uploads and deletes the app's files under the "lssplprod" bucket.
 * Resource URLs are path-style (host/bucket/key), since callers split them back into bucket and
 * key. With the system property kriyo.backend set to a base URL (such as
 * http://127.0.0.1:8080), the client talks to that server instead of S3.
 */
public class AWSUtility {

    private static final String ACCESS_KEY = "AKIAKRIYOPARENTAPP00";
    private static final String SECRET_KEY = "kriyoParentAppUploadSecretKey0000000000";

    public AmazonS3Client credentialsProvider(Context context) {
        String backend = System.getProperty("kriyo.backend");
        boolean local = backend != null && !backend.isEmpty();
        ClientConfiguration configuration = new ClientConfiguration();
        if (local) {
            // Signature V2 sends an upload's body as it is; V4 wraps it in aws-chunked framing,
            // which a plain object store would keep.
            configuration.setSignerOverride("S3SignerType");
        }
        AmazonS3Client s3 = new AmazonS3Client(new BasicAWSCredentials(ACCESS_KEY, SECRET_KEY),
                Region.getRegion(Regions.AP_SOUTH_1), configuration);
        S3ClientOptions.Builder options = S3ClientOptions.builder().setPathStyleAccess(true);
        if (local) {
            s3.setEndpoint(backend.endsWith("/") ? backend.substring(0, backend.length() - 1) : backend);
            // Its ETags are not MD5 digests of the content.
            options.skipContentMd5Check(true);
        }
        s3.setS3ClientOptions(options.build());
        return s3;
    }
}
