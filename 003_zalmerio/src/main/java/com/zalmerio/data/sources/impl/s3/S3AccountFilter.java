/*
 * Accepts only accounts whose type string equals "s3", the type S3Account's constructor sets.
 */
package com.zalmerio.data.sources.impl.s3;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressFilter;

public class S3AccountFilter implements AddressFilter {
  
  public boolean isAccepted(Account acc) {
    return acc.getType().equals(S3Account.TYPE_S3);
  }
}
