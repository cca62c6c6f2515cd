// Stand-in for the Facebook Audience Network SDK (not served here): an ad that a listener reports on.
package com.facebook.ads;

public interface Ad {
}
