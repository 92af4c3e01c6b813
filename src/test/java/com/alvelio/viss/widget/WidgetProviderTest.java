package com.alvelio.viss.widget;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.StackView;
import android.widget.TextView;

import com.alvelio.viss.R;
import com.alvelio.viss.activity.DetailActivity;
import com.alvelio.viss.host.AppTest;
import com.alvelio.viss.host.Host;
import com.android.internal.widget.IRemoteViewsFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WidgetProviderTest extends AppTest {

	@Test
	public void stackShowsPopularPostsAndATapOpensThePost() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		// the host applies each update afresh into its host view, as a launcher does
		shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true);
		// the host binds a widget id for the provider and sends it the update
		int widgetId = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget_layout);
		Host.settle();
		StackView stack = (StackView) shadowOf(manager).getViewFor(widgetId).findViewById(R.id.stack_view);
		// the user places a second widget; the first one's taps still work
		shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget_layout);
		Host.settle();

		// the host binds the collection's service and loads it on its own thread, as a phone does
		Intent serviceIntent = ReflectionHelpers.<RemoteViewsAdapter>getField(stack, "mRemoteViewsAdapter")
				.getRemoteViewsServiceIntent();
		StackWidgetService service = Robolectric.buildService(StackWidgetService.class, serviceIntent).create().get();
		final IRemoteViewsFactory factory = IRemoteViewsFactory.Stub.asInterface(service.onBind(serviceIntent));
		Thread loader = new Thread() {
			@Override
			public void run() {
				try {
					factory.onDataSetChanged();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		loader.start();
		while (loader.isAlive()) {
			Host.settle();
			loader.join(100);
		}
		assertEquals("the seeded posts", 8, factory.getCount());

		RemoteViews item = factory.getViewAt(0);
		// marked as a collection item, as the host's adapter does
		item.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
		View itemView = item.apply(app, stack);
		assertEquals("the most liked post first", "Red coat for the rainy season",
				((TextView) itemView.findViewById(R.id.textViewCaption)).getText().toString());
		assertNotNull(((BitmapDrawable) ((ImageView) itemView.findViewById(R.id.widget_item)).getDrawable()).getBitmap());

		// the stack holds the item as its child; the user taps the post's image
		ReflectionHelpers.callInstanceMethod(ViewGroup.class, stack, "addViewInLayout",
				ClassParameter.from(View.class, itemView), ClassParameter.from(int.class, -1),
				ClassParameter.from(ViewGroup.LayoutParams.class, new FrameLayout.LayoutParams(-1, -1)));
		itemView.findViewById(R.id.widget_item).performClick();
		Host.settle();
		DetailActivity detail = launchStarted(DetailActivity.class);
		assertEquals("show_post", detail.getIntent().getAction());
		assertTrue(Host.describe(detail.getWindow().getDecorView()).contains("\"Red coat for the rainy season\""));
	}
}
