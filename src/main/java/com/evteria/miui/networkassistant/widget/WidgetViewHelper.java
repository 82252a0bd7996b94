/*
 * Renders the plate view off screen into a bitmap and fills the used and remaining text views of a
 * RemoteViews, so both widgets share one look.
 */
package com.evteria.miui.networkassistant.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.RemoteViews;

import com.evteria.miui.networkassistant.R;
import com.evteria.miui.networkassistant.ui.component.QWidgetPlateView;
import com.evteria.miui.networkassistant.utils.WLTextUtils;

/**
 * What both widgets draw alike: the plate, rendered into a bitmap, and the used and remaining
 * figures. A total of -1 means no plan is set.
 */
public class WidgetViewHelper {
	private WidgetViewHelper() {
	}

	public static Bitmap buildPlateBitmap(Context context, int warnPercent, long total, long used) {
		// The view is never attached to a window, so it must be measured and laid out by hand
		// before draw has a size to paint.
		QWidgetPlateView plate = new QWidgetPlateView(context, null);
		plate.setTraffic(total, used, 1);
		// Converts a percent to a fraction: 80 becomes 0.8.
		plate.setWarningPercent(warnPercent / 100.0);
		// UNSPECIFIED on both sides lets the plate choose its own size.
		plate.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		plate.layout(0, 0, plate.getMeasuredWidth(), plate.getMeasuredHeight());
		Bitmap bitmap = Bitmap.createBitmap(plate.getMeasuredWidth(), plate.getMeasuredHeight(),
				Bitmap.Config.ARGB_8888);
		plate.draw(new Canvas(bitmap));
		return bitmap;
	}

	public static void bindTrafficViews(RemoteViews views, Context context, long total, long used,
			long warning) {
		views.setTextViewText(R.id.widget_used_traffic,
				context.getString(R.string.plate_traffic_already_used) + " " + WLTextUtils.formatBytes(used));
		if (total < 0) {
			views.setViewVisibility(R.id.widget_remain_traffic, View.GONE);
		} else {
			views.setViewVisibility(R.id.widget_remain_traffic, View.VISIBLE);
			// Past the plan, the excess is shown: a total of 500 MB with 600 MB used shows 100 MB
			// exceeded; otherwise the remaining amount is shown.
			views.setTextViewText(R.id.widget_remain_traffic, used > total
					? context.getString(R.string.plate_traffic_exceed) + " " + WLTextUtils.formatBytes(used - total)
					: context.getString(R.string.plate_traffic_remain) + " " + WLTextUtils.formatBytes(total - used));
		}
	}
}
