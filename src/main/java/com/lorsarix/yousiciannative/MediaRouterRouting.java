/*
 * Reports the name of the selected live-audio route to native code once at construction, then
 * again whenever a route is selected or the selected route changes. release removes the callback.
 */
package com.lorsarix.yousiciannative;

import android.media.MediaRouter;

public class MediaRouterRouting {
  public MediaRouterRouting() {
    routingChanged(Singletons.mediaRouter().getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO).getName().toString());

    callback = new MediaRouter.SimpleCallback() {
      @Override
      public void onRouteSelected(MediaRouter router, int type, MediaRouter.RouteInfo info) {
        routingChanged(info.getName().toString());
      }

      @Override
      public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo info) {
        // Changes to routes other than the one currently selected are ignored.
        if (info == Singletons.mediaRouter().getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO)) {
          routingChanged(info.getName().toString());
        }
      }
    };
    Singletons.mediaRouter().addCallback(MediaRouter.ROUTE_TYPE_LIVE_AUDIO, callback);
  }

  public void release() {
    Singletons.mediaRouter().removeCallback(callback);
  }

  private native void routingChanged(String name);

  private final MediaRouter.Callback callback;
}
