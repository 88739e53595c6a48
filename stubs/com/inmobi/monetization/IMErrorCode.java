/* Stand-in for the InMobi ad SDK's IMErrorCode: the real SDK can't be had here; the stand-in ads
   never fail, so this type only has to exist for IMInterstitialListener.onInterstitialFailed. */
package com.inmobi.monetization;

public class IMErrorCode {
}
