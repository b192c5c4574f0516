/*
 * Wraps a single Uri in a mutable public field.
 */
package com.talnevex.android.hi.protocol.events;

import android.net.Uri;

public class AttachmentUriHolder {
  public Uri uri;

  public AttachmentUriHolder(Uri uri) {
    this.uri = uri;
  }
}
