/*
 * Splits an S3-style path into a bucket name and a key inside that bucket, ignoring one leading
 * slash.
 */
package com.zalmerio.data.sources.impl.s3;

public class S3BucketMember {
    protected String bucketName, memberKey;
    
    /**
     * Any text after the bucket segment in parent becomes a key prefix, given a trailing slash if
     * it lacks one, and is put before child. Example: parent "/bkt/logs" and child "a.txt" give
     * bucket "bkt" and key "logs/a.txt"; parent "/bkt" gives key "a.txt".
     */
    public S3BucketMember(String parent, String child) {
        if (parent != null && parent.indexOf("/") != -1) {
            int index = parent.indexOf("/");
            if (index == 0) {
                parent = parent.substring(index + 1);
            }

            index = parent.indexOf("/");
            if (index != -1) {
                String prefix = parent.substring(index + 1);
                parent = parent.substring(0, index);
                if (!prefix.isEmpty() && !prefix.endsWith("/")) {
                    prefix += "/";
                }
                child = prefix + child;
            }
        }
        
        bucketName = parent;
        memberKey = child;
    }

    /**
     * The text before the first slash, once any leading slash is gone, is the bucket and the rest
     * is the key; with no such slash the whole string is the bucket and the key stays null.
     * Example: "/bkt/x/y" gives "bkt" and "x/y". A null file leaves both null.
     */
    public S3BucketMember(String file) {
        if (file != null) {
            if (file.indexOf("/") != -1) {
                 int index = file.indexOf("/");
                 if (index == 0) {
                     file = file.substring(index + 1);
                 }
                 
                 index = file.indexOf("/");
                 if (index != -1) {
                     bucketName = file.substring(0, index);
                     memberKey = file.substring(index + 1);
                 }else {
                     bucketName = file;
                 }
            }else
                bucketName = file;
        }
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getMemberKey() {
        return memberKey;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

}
