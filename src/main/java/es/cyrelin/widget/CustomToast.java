/*
 * Shows a long-duration toast whose inflated layout holds a message and an icon, drawn near the
 * top by default. The public fields can be changed between construction and show(), which reads
 * them.
 */
package es.cyrelin.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import es.cyrelin.R;

public class CustomToast {
	private String message;
	public int iconRes;
	public Context context;
	public int gravity;

	public CustomToast(Context context, String message, int iconRes) {
		this.context = context;
		this.message = message;
		this.iconRes = iconRes;
		this.gravity = Gravity.TOP;
	}

	public void show() {
		LayoutInflater inflater = LayoutInflater.from(context);
		View toastLayout = inflater.inflate(R.layout.layout_toast, null);

		TextView txtMessage = (TextView) toastLayout.findViewById(R.id.text);
		ImageView imageView = (ImageView) toastLayout.findViewById(R.id.icon);

		txtMessage.setText(message);
		imageView.setBackgroundResource(iconRes);

		// The toast itself uses the application context, while the layout is inflated with the
		// context that was passed in.
		Toast toast = new Toast(context.getApplicationContext());
		// The view is offset 1 pixel horizontally and 20 pixels vertically from the edge the
		// gravity picks.
		toast.setGravity(gravity, 1, 20);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(toastLayout);
		toast.show();
	}
}
