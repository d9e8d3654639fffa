// Stand-in for the Kidoz SDK: banner positions.
package com.kidoz.sdk.api.ui_views.new_kidoz_banner;

/**
 * Only one of the real SDK's banner positions.
 */
public enum BANNER_POSITION { BOTTOM_CENTER }
