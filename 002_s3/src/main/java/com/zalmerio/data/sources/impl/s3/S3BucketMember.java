package com.zalmerio.data.sources.impl.s3;

public class S3BucketMember {
	
	protected String bucketName;
	protected String memberKey;

	/**
	 * Constructor 
	 * @param bucketName Bucket name
	 * @param memberKey Bucket member key   
	 */
	public S3BucketMember(String bucketName, String memberKey) {
		super();
		// A bucket name containing a slash is split: text after its first slash becomes a
		// directory prefix of the key. Example: bucket "/logs/sub", key "a.txt" gives bucket
		// "logs", key "sub/a.txt".
		if (bucketName != null && bucketName.indexOf("/") != -1) {
			int index = bucketName.indexOf("/");
			if (index == 0) {
				bucketName = bucketName.substring(index + 1);
			}
			index = bucketName.indexOf("/");
			if (index != -1) {
				String dir = bucketName.substring(index + 1);
				bucketName = bucketName.substring(0, index);
				if (!dir.isEmpty() && !dir.endsWith("/")) {
					dir += "/"; 
				}
				memberKey = dir + memberKey;
			}
		}
		this.bucketName = bucketName;
		this.memberKey = memberKey;
	}
	
	/**
	 * Constructor
	 * @param path Bucket member path
	 */
	public S3BucketMember(String path) {
		super();
		// One leading slash is dropped, then the first segment is the bucket and the rest is the
		// key, so "/logs/a/b.txt" gives bucket "logs", key "a/b.txt". A null path leaves both
		// fields null.
		if (path != null) {
			if (path.indexOf("/") != -1) {
				int index = path.indexOf("/");
				if (index == 0) {
					path = path.substring(index + 1);
				}
				index = path.indexOf("/");
				if (index != -1) {
					this.bucketName = path.substring(0, index);
					this.memberKey = path.substring(index + 1);
				} else {
					// With no further slash the key stays null.
					this.bucketName = path;
				}
			} else {
				this.bucketName = path;
			}
		}
	}
	
	/**
	 * Get bucket name
	 * @return String Bucket name
	 */
	public String getBucketName() {
		return bucketName;
	}

	/**
	 * Set bucket name
	 * @param bucketName Bucket name
	 */
	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}

	/**
	 * Get member key
	 * @return String Member key
	 */
	public String getMemberKey() {
		return memberKey;
	}

	/**
	 * Set member key
	 * @param memberKey Member key
	 */
	public void setMemberKey(String memberKey) {
		this.memberKey = memberKey;
	}

}
