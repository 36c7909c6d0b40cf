/*
 * On each widget update, reads PlayerService.instance while holding PlayerService.LOCK. A live
 * service is asked to refresh its notifications; otherwise the widget is drawn directly with null
 * and 0 arguments and the string SelvaVex.
 */
package com.selvavex;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

public class WidgetProvider extends AppWidgetProvider {

  @Override
  public final void onUpdate(Context context, AppWidgetManager widgetManager, int[] ids) {

    synchronized (PlayerService.LOCK) {
      PlayerService service = PlayerService.instance;
      if (service != null)
        service.refreshNotifications(false, false, true);
      else
        PlayerService.updateWidget(context, widgetManager, ids, null, 0, null, "SelvaVex");
    }
  }
}
